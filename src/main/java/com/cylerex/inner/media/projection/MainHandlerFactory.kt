/*
 * Each call returns a new Handler posting to the main looper.
 */
package com.cylerex.inner.media.projection

import android.os.Handler
import android.os.Looper

object MainHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
