/*
 * Shows the floating language window anchored to the bottom bar, creating it lazily on the
 * activity and reusing it afterwards.
 */
package translate

import app.language.FloatingLanguageWindow
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import language.LanguageDefaults
import logging.LogUtil

class ShowLanguageCoroutine(
    val sourceLanguage: String?,
    val targetLanguage: String?,
    val activity: MultiTranslateActivity,
) {
    suspend fun run() {
        LogUtil.i(
            "testKai",
            "show, src:$sourceLanguage, dst:$targetLanguage, isShowed:${activity.isTranslating}"
        )

        // Bails out unless isTranslating is set, which ShowFloatLanguageCoroutine does just before
        // dispatching here.
        if (!activity.isTranslating) {
            return
        }

        if (activity.translateSession == null) {
            activity.translateSession = FloatingLanguageWindow()
        }
        // Null languages fall back to the same defaults the caller picks, and the last flag is
        // true only when not launched from accessibility.
        activity.translateSession?.show(
            activity,
            activity.mBottomBarGroupLayout,
            sourceLanguage ?: if (activity.isAccessibilityFrom) {
                "auto"
            } else {
                LanguageDefaults.defaultSourceLanguage()
            },
            targetLanguage ?: LanguageDefaults.defaultTargetLanguage(),
            activity,
            !activity.isAccessibilityFrom
        )

    }
}
