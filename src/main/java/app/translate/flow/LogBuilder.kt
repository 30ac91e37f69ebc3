package app.translate.flow

/** Starts a log line that callers extend with append(...). */
object LogBuilder {
    @JvmStatic
    fun start(text: String): StringBuilder = StringBuilder(text)
}
