/*
 * Each call creates a new RxRelay PublishRelay of Any, returned untyped as Any.
 */
package com.cylerex.inner.overlay

import com.jakewharton.rxrelay2.PublishRelay

object PublishRelayFactory : () -> Any {

    override fun invoke(): Any {
        return PublishRelay.create<Any>()
    }
}
