/*
 * Makes the activity's progress bar visible, writing the visibility only when it is not already
 * VISIBLE.
 */
package translate

import android.view.View
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

class ShowBottomBarCoroutine(val activity: MultiTranslateActivity) {
    suspend fun run() {
        if (activity.progressBar.visibility != View.VISIBLE) {
            activity.progressBar.visibility = View.VISIBLE
        }
    }
}
