/*
 * Each call builds a new default-configured greenrobot EventBus, returned untyped as Any.
 */
package com.cylerex.inner.overlay

import org.greenrobot.eventbus.EventBus

object EventBusFactory : () -> Any {

    override fun invoke(): Any {
        return EventBus.builder().build()
    }
}
