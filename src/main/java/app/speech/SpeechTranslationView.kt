/*
 * Shows a translation in a TextView and reads it aloud through the inherited speechEngine,
 * highlighting each range as it is spoken. showTranslation resets the color and text, stops any
 * current speech, installs a new SpeechProgressListener and then speaks. A toast reports an
 * unavailable language or a failed speak. The listener posts its view updates to the TextView;
 * each highlight rebuilds the text from the plain string, and onDone restores it.
 */
package app.speech

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import com.cylerex.inner.overlay.R
import java.util.Locale

/**
 * 翻译语音播报
 */
class SpeechTranslationView(context: Context) : BaseSpeechView(context) {

  override fun showTranslation(
    translation: String,
    targetLanguageTag: String,
    tvTranslation: TextView,
  ) {
    tvTranslation.setTextColor(
      context.resources.getColor(
        R.color.color_floating_translation_speech_default,
      ),
    )
    tvTranslation.text = translation

    if (speechEngine.tts.isSpeaking) {
      speechEngine.stop()
    }

    val targetLocale: Locale = Locale.forLanguageTag(targetLanguageTag)
    // The listener is set before speak so the range callbacks of this utterance reach it.
    if (speechEngine.isLanguageAvailable(targetLocale)) {
      // TTS: speaking
      speechEngine.listener = SpeechProgressListener(
        context,
        tvTranslation,
        translation,
      )
      val playing = speechEngine.speak(translation, targetLocale)
      if (playing) return
    }

    // Reached when the locale is unavailable or speak returns false.
    Toast
      .makeText(
        context.applicationContext,
        R.string.playback_error,
        Toast.LENGTH_SHORT,
      )
      .show()
  }

  override fun stopSpeaking() {
    super.stopSpeaking()
    // The listener is dropped before stopping, so this view no longer receives progress updates
    // from the engine.
    speechEngine.listener = null
    if (speechEngine.tts.isSpeaking) {
      speechEngine.stop()
    }
  }

  class SpeechProgressListener(
    context: Context,
    val textView: TextView,
    val text: String,
  ) : UtteranceProgressListener() {

    /**
     * One span object is reused; highlightRange attaches it to a fresh SpannableString each time,
     * so only the latest range is colored.
     */
    val highlight = ForegroundColorSpan(
      context.resources.getColor(R.color.speech_highlight_color),
    )

    override fun onStart(utteranceId: String?) {
      println("UtteranceProgress#utteranceId=$utteranceId  onStart")
    }

    override fun onDone(utteranceId: String?) {
      println("UtteranceProgress#utteranceId=$utteranceId  onDone")
      textView.post { restoreText(textView, this) }
    }

    override fun onError(utteranceId: String?) {
      println("UtteranceProgress#utteranceId=$utteranceId  onError")
    }

    override fun onRangeStart(
      utteranceId: String?,
      start: Int,
      end: Int,
      frame: Int,
    ) {
      super.onRangeStart(utteranceId, start, end, frame)
      try {
        // TTS progress callbacks do not arrive on the UI thread, so the view change is posted to
        // it.
        textView.post { highlightRange(this, start, end, textView) }
        println(
          "UtteranceProgress#onRangeStart#start=$start  end=$end  frame=$frame",
        )
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    companion object {

      fun restoreText(view: TextView, listener: SpeechProgressListener) {
        view.text = listener.text
      }

      fun highlightRange(
        listener: SpeechProgressListener,
        start: Int,
        end: Int,
        view: TextView,
      ) {
        // start and end are character offsets into text: in "Hello world", start 6 and end 11
        // color "world".
        val span = SpannableString.valueOf(listener.text)
        span.setSpan(
          listener.highlight,
          start,
          end,
          Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
        )
        view.text = span
      }
    }
  }
}
