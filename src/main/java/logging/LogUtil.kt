/*
 * Sends log messages to Android's Log, adding a fixed prefix to every tag. Both error overloads
 * always write. Info, debug and verbose write only while debugEnabled is true. debugEnabled reads
 * and writes LogConfig.enabled directly, so changing either one changes the other. The overloads
 * without a tag forward to the tagged ones with a fixed default tag.
 */
package logging

import android.util.Log
import app.log.LogConfig

class LogUtil {

    companion object Logger {
        var debugEnabled: Boolean
            get() = LogConfig.enabled
            set(value) {
                LogConfig.enabled = value
            }

        @JvmStatic
        fun error(tag: String, msg: String, e: Throwable?) {
            Log.e("Hi-GT_$tag", msg, e)
        }

        @JvmStatic
        fun info(tag: String, msg: String, e: Throwable?) {
            if (debugEnabled) {
                Log.i("Hi-GT_$tag", msg, e)
            }
        }

        fun debug(tag: String, msg: String, e: Throwable? = null) {
            if (debugEnabled) {
                Log.d("Hi-GT_$tag", msg, e)
            }
        }

        fun verbose(tag: String, msg: String, e: Throwable? = null) {
            if (debugEnabled) {
                Log.v("Hi-GT_$tag", msg, e)
            }
        }

        fun info(msg: String, e: Throwable? = null) {
            info(tag = "SkyCar", msg = msg, e = e)
        }

        fun error(msg: String, e: Throwable? = null) {
            error(tag = "SkyCar", msg = msg, e = e)
        }
    }
}
