/*
 * Re-renders the activity's result list, keeping showSuccessToast true only for the duration of
 * that render call.
 */
package translate

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

class RefreshListCoroutine(val activity: MultiTranslateActivity) {
    suspend fun run() {
        activity.showSuccessToast = true
        MultiTranslateActivity.renderResults(activity, activity.resultLayout, activity.results)
        activity.showSuccessToast = false
    }
}
