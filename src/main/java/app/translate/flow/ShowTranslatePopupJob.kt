/*
 * Shows the language overlay in the bottom bar, but only after isFinishRequested is set. The
 * overlay is created on first use and reused after that.
 */
package app.translate.flow

import app.language.LanguageSettings
import app.language.picker.LanguageOverlay
import app.log.LogConfig
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

fun MultiTranslateActivity.showTranslatePopup(src: String?, dst: String?) {
    LogConfig.logger.d(
        "testSky",
        "show, src:$src, dst:$dst, isShowed:${isFinishRequested}"
    )
    // Returns early until showFloatLanguage has set the flag.
    if (!isFinishRequested) return
    // Keeping a single overlay instance means repeated calls re-show the same one.
    if (languageBar == null) {
        languageBar = LanguageOverlay()
    }
    languageBar?.run {
        show(
            activity = this@showTranslatePopup,
            container = bottomBarGroupLayout,
            src = src ?: if (this@showTranslatePopup.isAccessibilityFrom) "auto"
            else LanguageSettings.defaultSrcLanguage(),
            dst = dst ?: LanguageSettings.defaultDstLanguage(),
            listener = this@showTranslatePopup,
            isUserInteractive = !isAccessibilityFrom
        )
    }
}
