/*
 * Shows a translation in the floating overlay and reads it aloud, highlighting the range being
 * spoken. onTranslationResult resets the text colour and text and stops any current speech. If the
 * target locale is supported, it installs a HighlightProgressListener on the inherited controller
 * before speaking. An unsupported locale or a failed speak shows a playback-error toast, while
 * hideTranslation detaches the listener and stops speech.
 */
package app.overlay

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import com.cylerex.inner.overlay.R
import java.util.Locale

class FloatingSpeechPresenter(context: Context) : TranslationOverlay(context) {
    override fun onTranslationResult(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
        super.onTranslationResult(translation, targetLanguageTag, tvTranslation)

        tvTranslation.setTextColor(
            context.resources.getColor(R.color.color_floating_translation_speech_default)
        )
        tvTranslation.text = translation

        if (controller.isSpeaking) {
            controller.stop()
        }
        // A tag such as "zh-CN" becomes Chinese (China).
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (controller.isLanguageSupported(locale)) {
            val progressListener = HighlightProgressListener(
                context,
                tvTranslation,
                translation
            )
            controller.progressListener = progressListener
            // A successful speak ends here. An unsupported locale or a false result falls through
            // to the toast.
            if (controller.speak(translation, locale)) {
                return
            }
        }
        Toast.makeText(
            context.applicationContext,
            R.string.gt_playback_error, Toast.LENGTH_SHORT
        ).show()
    }

    override fun hideTranslation() {
        super.hideTranslation()
        controller.progressListener = null
        if (controller.isSpeaking) {
            controller.stop()
        }
    }

    class HighlightProgressListener(
        context: Context,
        val textView: TextView,
        private val translation: String
    ) : UtteranceProgressListener() {

        /**
         * One span instance is reused. Each callback attaches it to a fresh string, so only the
         * current range is coloured.
         */
        private val highlightSpan =
            ForegroundColorSpan(context.resources.getColor(R.color.speech_highlight_color))

        override fun onStart(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onStart")
        }

        override fun onDone(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onDone")
            // Restores the plain text, removing the last highlight. Posting keeps the change on
            // the view's UI thread.
            textView.post {
                textView.text = translation
            }
        }

        override fun onError(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=${utteranceId}  onError")
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
            try {
                textView.post {
                    // Built from the untouched translation each time, so earlier ranges lose their
                    // colour. For "Hello world", start 6 and end 11 highlight "world".
                    val spannableString = SpannableString.valueOf(translation)
                    spannableString.setSpan(
                        highlightSpan,
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    textView.text = spannableString
                }
                println("UtteranceProgress#onRangeStart#start=${start}  end=${end}  frame=${frame}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
