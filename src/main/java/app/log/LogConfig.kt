/*
 * Routes all logging through android.util.Log, prefixing every tag with "Hi-GT_". The shared
 * enabled flag gates only info, verbose and debug, while error and warn always print. The
 * single-argument error and info use the tag "SkyCar", and warn always uses that tag.
 */
package app.log

import android.util.Log

object LogConfig {
    @JvmField
    var enabled = true

    object Logger {
        @JvmStatic
        fun error(msg: String) {
            error("SkyCar", msg)
        }

        @JvmStatic
        fun warn(msg: String, tr: Throwable? = null) {
            Log.w("Hi-GT_" + "SkyCar", msg, tr)
        }

        @JvmStatic
        fun info(msg: String) {
            info("SkyCar", msg)
        }

        @JvmStatic
        @JvmOverloads
        fun info(tag: String, msg: String, tr: Throwable? = null) {
            if (enabled) {
                Log.i("Hi-GT_" + tag, msg, tr)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun error(tag: String, msg: String, tr: Throwable? = null) {
            Log.e("Hi-GT_" + tag, msg, tr)
        }

        fun verbose(tag: String, msg: String, tr: Throwable? = null) {
            if (enabled) {
                Log.v("Hi-GT_" + tag, msg, tr)
            }
        }

        fun debug(tag: String, msg: String, tr: Throwable? = null) {
            if (enabled) {
                Log.d("Hi-GT_" + tag, msg, tr)
            }
        }
    }
}
