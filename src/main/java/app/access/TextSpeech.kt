/*
 * Singleton around one lazily created TextToSpeech engine that speaks text in a requested locale
 * and holds transient audio focus while it talks. Each public entry point creates the engine when
 * none exists, using mApplication, which must be assigned first. onInit records the engine's
 * status and discards a failed engine. speak queues text and requests focus. ProgressListener
 * gives focus back when an utterance finishes or fails, and forwards events to the optional
 * listener; a permanent focus loss stops playback.
 */
package app.access

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

object TextSpeech : TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Until this is assigned, reading it throws. speak catches that and returns false; stop,
     * isSpeaking and isLanguageSupported let it propagate when no engine exists yet.
     */
    private lateinit var mApplication: Application
    private var tts: TextToSpeech? = null
    private var progressListener: UtteranceProgressListener? = null
    /** Null until onInit reports the engine's status. */
    private var initStatus: Int? = null

    fun setProgressListener(listener: UtteranceProgressListener?) {
        progressListener = listener
    }

    override fun onInit(status: Int) {
        initStatus = status
        if (status != TextToSpeech.SUCCESS) {
            tts?.shutdown()
            tts = null
        }
    }

    fun speak(text: CharSequence, locale: Locale): Boolean {
        val t: TextToSpeech
        var supportLocale = false

        try {
            // Reuses the current engine or creates one. The utterance listener is set again on
            // every call.
            t = tts ?: TextToSpeech(mApplication, this).also { tts = it }
            t.setOnUtteranceProgressListener(ProgressListener(this))
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // Other results, such as missing data or not supported, leave supportLocale false.
        t.setLanguage(locale).let {
            if (it == TextToSpeech.LANG_AVAILABLE || it == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || it == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
            ) {
                supportLocale = true
            }
        }

        return if (supportLocale) {
            // QUEUE_ADD appends after anything already queued. Every utterance shares the id
            // "text_id", so callbacks cannot tell utterances apart.
            val result = t.speak(text, TextToSpeech.QUEUE_ADD, null, "text_id") == TextToSpeech.SUCCESS
            if (result) {
                // Hold audio focus while speaking
                val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.requestAudioFocus(
                    this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
            result
        } else {
            // An unsupported locale discards an engine that has reported its status, so the next
            // call starts a new one; one still initializing is kept, as setLanguage fails until
            // onInit.
            if (initStatus != null) {
                t.shutdown()
                tts = null
                initStatus = null
            }
            false
        }
    }

    fun stop() {
        // With no engine, this creates one, which is not speaking yet, so nothing is stopped.
        val t = tts ?: TextToSpeech(mApplication, this).also { tts = it }
        if (t.isSpeaking) {
            t.stop()
        }
    }

    class ProgressListener(textSpeech: TextSpeech) : UtteranceProgressListener() {
        override fun onStart(s: String?) {
            progressListener?.onStart(s)
            println("OnUtteranceProgressListener#onStart")
        }

        /**
         * Only releases the focus; completion is not forwarded to progressListener.
         */
        override fun onDone(s: String?) {
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(TextSpeech)
        }

        override fun onRangeStart(s: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(s, start, end, frame)
            // Range events reach progressListener only on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressListener?.onRangeStart(s, start, end, frame)
            }
        }

        override fun onError(s: String?) {}

        override fun onError(s: String?, i: Int) {
            super.onError(s, i)
            // A failed utterance releases the focus requested in speak, as onDone does.
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(TextSpeech)
            progressListener?.onError(s, i)
            println("OnUtteranceProgressListener#onError")
        }
    }

    fun isSpeaking(): Boolean {
        val t = tts ?: TextToSpeech(mApplication, this).also { tts = it }
        return t.isSpeaking
    }

    fun isLanguageSupported(locale: Locale): Boolean {
        val t = tts ?: TextToSpeech(mApplication, this).also { tts = it }
        val value = t.isLanguageAvailable(locale)
        return (value == TextToSpeech.LANG_AVAILABLE
                || value == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || value == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Only a permanent loss stops speech. Transient losses and focus gains are ignored.
            AudioManager.AUDIOFOCUS_LOSS -> {
                this.stop()
            }
        }
    }
}
