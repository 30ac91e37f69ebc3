/*
 * Each listener takes a picked language back to the bar's main view and passes its code to the
 * host: the first to the target callback, the second to the source callback.
 */
package app.language.picker

/** The target picker: returns to the bar and tells the host, which shows and uses the language. */
class LanguageClickListener(private val overlay: LanguageOverlay) : LanguageSelectListener {
    override fun onLanguageSelected(language: LcLanguageBean?) {
        // A null pick, or a language without a code, is ignored: the picker stays open and the
        // host hears nothing.
        val code = language?.code ?: return
        overlay.showMainView()
        overlay.host?.onToLanguageChanged(code)
    }
}

/** The source picker: returns to the bar and tells the host, which shows and uses the language. */
class SecondaryLanguageClickListener(private val overlay: LanguageOverlay) : LanguageSelectListener {
    override fun onLanguageSelected(language: LcLanguageBean?) {
        val code = language?.code ?: return
        overlay.showMainView()
        overlay.host?.onFromLanguageChanged(code)
    }
}
