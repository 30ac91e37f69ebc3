package app.language.picker

/** The target picker: shows the chosen language on the bar and tells the host. */
class LanguageClickListener(private val overlay: LanguageOverlay) : LanguageSelectListener {
    override fun onLanguageSelected(language: LcLanguageBean?) {
        val code = language?.code ?: return
        overlay.setDstLanguage(code)
        overlay.showMainView()
        overlay.host?.onToLanguageChanged(code)
    }
}

/** The source picker: shows the chosen language on the bar and tells the host. */
class SecondaryLanguageClickListener(private val overlay: LanguageOverlay) : LanguageSelectListener {
    override fun onLanguageSelected(language: LcLanguageBean?) {
        val code = language?.code ?: return
        overlay.setSrcLanguage(code)
        overlay.showMainView()
        overlay.host?.onFromLanguageChanged(code)
    }
}
