/*
 * Makes the progress bar visible, writing visibility only when it is not already visible.
 */
package app.translate.flow

import android.view.View
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

fun MultiTranslateActivity.showView() {
    progressBar.takeIf { it.visibility != View.VISIBLE }?.visibility = View.VISIBLE
}
