/*
 * Re-renders the current nodes into resultGroup, with toasts enabled only for that render.
 */
package app.translate.flow

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

fun MultiTranslateActivity.refreshTranslate() {
    setShowToast(true)
    renderResultItems(resultGroup, nodes)
    setShowToast(false)
}
