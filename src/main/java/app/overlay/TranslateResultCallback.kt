/*
 * Acts as a translation-request callback for FloatingTranslationView: when the translation is
 * non-empty it shows the result and broadcasts success; otherwise it only hides the progress
 * indicator.
 */
package app.overlay

import android.text.TextUtils
import com.cylerex.inner.overlay.translate.Trans

/**
 * Request翻译回调实现。
 *
 */
class TranslateResultCallback(
    val view: FloatingTranslationView,
    val text: String,
    val cache: String,
    val srcLanguage: String?,
    val pkgNameIfEnable: String
) : ((Trans) -> Unit) {

    /**
     * A null result counts as empty, and a missing source language is reported as "unknown".
     */
    override fun invoke(trans: Trans) {
        if (!TextUtils.isEmpty(trans.result?.translation())) {
            view.showResult(text, trans.result?.translation()!!)
            view.sendTranslateSuccess(
                sourceText = cache,
                sourceLanguage = srcLanguage?:"AUTO",
                targetLanguage = text,
                packageName = pkgNameIfEnable,
                source = trans.result?.sourceLanguage()?:"unknown"
            )
        } else {
            view.hideProgress(view.contentView)
        }
    }
}
