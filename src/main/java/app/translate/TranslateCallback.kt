/*
 * A single-method interface, so callers can pass a lambda that takes the success flag.
 */
package app.translate

/** The result of a request to the translator app's service, or of a start here. */
fun interface TranslateCallback {
    fun onResult(success: Boolean)
}
