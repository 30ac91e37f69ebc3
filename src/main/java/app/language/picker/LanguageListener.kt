/*
 * Callbacks from the language pickers: two for the bar's host, one per direction, and a
 * single-method listener for raw picks.
 */
package app.language.picker

/** The host of the language bar, told when the user picks a language. */
interface LanguageListener {
    fun onFromLanguageChanged(fromLanguageCode: String)
    fun onToLanguageChanged(toLanguageCode: String)
}

fun interface LanguageSelectListener {
    fun onLanguageSelected(language: LcLanguageBean?)
}
