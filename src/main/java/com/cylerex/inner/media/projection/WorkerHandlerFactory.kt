/*
 * Each call starts a new HandlerThread and returns a Handler on its looper.
 */
package com.cylerex.inner.media.projection

import android.os.Handler
import android.os.HandlerThread

object WorkerHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        val threadName = "projection_handler"
        val handlerThread = HandlerThread(threadName)
        // The looper is null until the thread starts.
        handlerThread.start()
        return Handler(handlerThread.looper)
    }
}
