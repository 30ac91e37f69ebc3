/*
 * Re-translates recognised text. The local path just re-renders the given items. The remote path
 * collects every result's text on IO, sends it through the global API's TextTranslator, writes
 * translations back by index and refreshes the list on Main. A missing result list, API instance
 * or translator reply, or a size mismatch, ends in onRetranslateFailed.
 */
package translate

import androidx.lifecycle.lifecycleScope
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import translator.TextTranslator

/**
 * Coroutine: Re-translate the recognize result
 */
class TranslateTextsCoroutine(
    val isLocal: Boolean,
    val activity: MultiTranslateActivity,
    val items: ArrayList<MultiViewItem>,
    val toLanguage: String
) {
    suspend fun run() {
        if (isLocal) {
            return executeLocal()
        }

        return withContext(Dispatchers.IO) {
            if (activity.results == null) {
                activity.onRetranslateFailed()
                return@withContext
            }
            val texts = ArrayList<String>()
            activity.results?.let { results ->
                for (item in results) {
                    texts.add(item.text)
                }
            }
            // Holds the launched refresh job, or null when impl is absent or the translator
            // returns null, and either null case reports failure below.
            val job = GlobalTranslateApi.impl?.let { impl ->
                val context = activity.applicationContext
                if (impl.textTranslator == null) {
                    impl.textTranslator = TextTranslator(context)
                }
                val type = impl.textTranslator?.fireBaseTranslateText(texts, "", toLanguage)
                if (type != null) {
                    val count = activity.results?.size
                    // Translations map to results by position, so for example 3 results with 2
                    // translations cannot be paired and the attempt fails.
                    if (count == null || count != type.size) {
                        activity.onRetranslateFailed()
                        return@withContext
                    }

                    for (i in 0 until count) {
                        activity.results?.get(i)?.translation = type[i]
                    }
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        RefreshListCoroutine(activity).run()
                    }
                } else {
                    null
                }
            }
            if (job == null) {
                activity.onRetranslateFailed()
            }
        }
    }

    /**
     * Renders the supplied items rather than activity.results, with the same success-toast
     * toggling as RefreshListCoroutine.
     */
    private suspend fun executeLocal() {
        activity.showSuccessToast = true
        MultiTranslateActivity.renderResults(activity, activity.resultLayout, items)
        activity.showSuccessToast = false
    }
}
