/*
 * Starts the language choice once: on the first call it picks the languages and sets
 * isFinishRequested, and later calls return early. The source is "auto" for accessibility launches
 * and the saved default otherwise, while the destination is always the saved default.
 */
package app.translate.flow

import app.language.LanguageSettings
import app.log.LogConfig
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

suspend fun MultiTranslateActivity.showFloatLanguage() {
    LogConfig.logger.d("testSky", "showFloatLanguageView, isShowed:${isFinishRequested}")
    if (isFinishRequested) return
    val start = if (isAccessibilityFrom) "auto"
    else LanguageSettings.defaultSrcLanguage()
    val end = LanguageSettings.defaultDstLanguage()
    LogConfig.logger.d(
        "testSky",
        "showFloatLanguageView, src:$start, dst:$end, isShowed:${isFinishRequested}"
    )
    // Setting the flag before handing over lets showTranslatePopup pass its guard.
    isFinishRequested = true
    applyResultOnMain(start, end)
}
