/*
 * When the languages match, the given nodes are re-rendered directly with toasts enabled.
 * Otherwise applyTranslations runs on the IO dispatcher, and the caller suspends until it returns.
 */
package app.translate.flow

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MultiTranslateActivity.updateTranslate(
    isLanguageSame: Boolean,
    tempList: ArrayList<TextNode>,
    src: String?
) {
    if (isLanguageSame) {
        setShowToast(true)
        renderResultItems(resultGroup, tempList)
        setShowToast(false)
    } else {
        withContext(Dispatchers.IO) {
            applyTranslations(src)
        }
    }
}
