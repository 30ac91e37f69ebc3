/*
 * Runs the floating language picker flow on the IO dispatcher, and that flow switches back to Main
 * before showing the window.
 */
package translate

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitTranslateCoroutine(val activity: MultiTranslateActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            ShowFloatLanguageCoroutine(activity).run()
        }
    }
}
