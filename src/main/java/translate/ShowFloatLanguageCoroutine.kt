/*
 * Picks source and target languages and hands them to ShowLanguageCoroutine on the Main
 * dispatcher, using isTranslating as a guard so repeated calls show the picker once.
 */
package translate

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import language.LanguageDefaults
import logging.LogUtil

class ShowFloatLanguageCoroutine(val activity: MultiTranslateActivity) {
    suspend fun run() {
        LogUtil.i("testKai", "showFloatLanguageView, isShowed:${activity.isTranslating}")

        // Returns when the picker is already showing, since the flag is set below before switching
        // dispatchers and a second caller stops here.
        if (activity.isTranslating) {
            return
        }

        // Launches from accessibility auto-detect the source language.
        val fromLang = if (activity.isAccessibilityFrom) {
            "auto"
        } else {
            LanguageDefaults.defaultSourceLanguage()
        }
        val toLang = LanguageDefaults.defaultTargetLanguage()

        LogUtil.i(
            "testKai",
            "showFloatLanguageView, src:$fromLang, dst:$toLang, isShowed:${activity.isTranslating}"
        )
        activity.isTranslating = true

        withContext(Dispatchers.Main) {
            ShowLanguageCoroutine(fromLang, toLang, activity).run()
        }
    }
}
