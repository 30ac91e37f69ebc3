/*
 * Provides the shared base for floating translation overlays: it lazily obtains the window
 * manager, a speech controller, a local broadcast manager and a content view that the subclass
 * builds. showTranslation sends a request for the given text and writes either the translation or
 * an error message into the supplied TextView. On success it also broadcasts an insert-record
 * intent. The remaining methods pack text, languages and package names into local broadcast
 * intents with fixed action strings, and the companion object resets window layout params to the
 * top-start origin with zero size.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.access.NetworkChecker
import app.access.TextSpeech
import app.access.setTextColorRes
import app.translate.request.TranslateRequest
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.translate.Trans
import overlay.FloatingWindowHelper

/**
 * Common for translation view.
 *
 * Example:
 *  - FloatingTranslationView
 *
 */

abstract class TranslateOverlay(val context: Context) {

    val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    abstract fun createContentView(): View

    /**
     * The lazy delegate defers the abstract factory until first access, so it does not run during
     * base-class construction, before subclass properties are initialized; later accesses reuse
     * the same view.
     */
    val contentView: View by lazy {
        createContentView()
    }

    val controller: TextSpeech by lazy {
        TextSpeech.instance
    }

    val broadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    /**
     * Does nothing by default and exists for subclasses to override.
     */
    open fun onTextSelected(text: CharSequence, packageName: String, rectInScreen: Rect) {

    }

    /**
     * The result arrives through the request's callback rather than as a return value. Code 0
     * counts as success; any other code, including a null result, takes the failure branch.
     */
    fun showTranslation(
        tvTranslation: TextView,
        sourceText: String,
        srcLanguage: String?,
        targetLanguage: String,
        onSuccessChange: ((Trans) -> Unit)? = null,
        onFailureChange: ((Trans) -> Unit)? = null,
    ) {
        TranslateRequest.translate(
            tvTranslation,
            sourceText,
            srcLanguage,
            targetLanguage
        ) { trans ->
            when (trans.result?.code()) {
                // 0 is the success status code
                0 -> {
                    tvTranslation.text = trans.result?.translation()
                    tvTranslation.setTextColorRes(R.color.color_floating_translation)
                    // Stores the shown translation under a view tag so other code can read the
                    // result back from the TextView by id.
                    tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
                    onSuccessChange?.invoke(trans)
                    // A record is broadcast only when the translation is non-null, and
                    // insertTranslateRecord always labels the source language "AUTO", whatever
                    // srcLanguage was.
                    trans.result?.translation()?.let {
                        insertTranslateRecord(
                            sourceText,
                            it,
                            targetLanguage
                        )
                    }
                }
                else -> {
                    // Failures are split by connectivity: with a network the generic error shows
                    // in gray, and without one the network error shows in red.
                    if (NetworkChecker.isNetworkAvailable(context)) {
                        tvTranslation.setText(R.string.gt_text_translating_error)
                        tvTranslation.setTextColorRes(R.color.color_floating_failure_gray)
                    } else {
                        tvTranslation.setTextColorRes(R.color.color_floating_failure_red)
                        tvTranslation.setText(R.string.gt_network_error)
                    }
                    // The failure callback runs after the error text and color are applied, so it
                    // sees the final view state.
                    onFailureChange?.invoke(trans)
                }
            }
        }
    }

    /**
     * Speech is stopped only while it is playing, so overrides should call super to keep this
     * behavior.
     */
    open fun hideTranslation() {
        if (controller.isSpeaking) {
            controller.stop()
        }
    }

    /**
     * New records are always sent unchecked and with scene 1, and the broadcast is delivered only
     * within this process.
     */
    fun insertTranslateRecord(text: String, translation: String, targetLanguageTag: String) {
        val intent = Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD").apply {
            putExtra("isChecked", false)
            putExtra("text", text)
            putExtra("translation", translation)
            putExtra("source_language", "AUTO")
            putExtra("target_language", targetLanguageTag)
            putExtra("scene", 1)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Unlike insert, this intent carries the isChecked flag but no target language.
     */
    fun updateTranslateRecord(text: String, translation: String, isChecked: Boolean) {
        val intent = Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD").apply {
            putExtra("isChecked", isChecked)
            putExtra("text", text)
            putExtra("translation", translation)
            putExtra("source_language", "AUTO")
            putExtra("scene", 1)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun startTranslate(cache: String, destLanguage: String, pkgNameIfEnable: String) {
        sendBroadcastAction("ACTION_OVERLAY_TRANSLATE_START", cache, destLanguage, pkgNameIfEnable)
    }

    /**
     * The text argument is placed in the target_language extra, and the error string goes in the
     * error extra.
     */
    fun sendTranslateError(cache: String, text: String,  pkgNameIfEnable: String, error: String) {
        sendBroadcastActionWithError("ACTION_OVERLAY_TRANSLATE_ERROR", cache, text,  pkgNameIfEnable, error)
    }

    fun sendTranslateSuccess(
        action: String = "ACTION_OVERLAY_TRANSLATE_SUCCESS",
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String,
        packageName: String,
        source: String
    ) {
        val intent = Intent(action).apply {
            putExtra("source_text", sourceText)
            // Both languages share one extra joined by "&&"; for example, "AUTO" and "en" become
            // "AUTO&&en".
            putExtra("source_target_language", "$sourceLanguage&&$targetLanguage")
            putExtra("package_name", packageName)
            putExtra("cache", false)
            putExtra("translate_source", source)
        }
        broadcastManager.sendBroadcast(intent)
    }

    fun sendBroadcastAction(action: String, sourceText: String, targetLanguageTag: String, packageName: String) {
        val intent = Intent(action).apply {
            putExtra("source_text", sourceText)
            putExtra("target_language", targetLanguageTag)
            putExtra("package_name", packageName)
        }
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * This matches sendBroadcastAction but adds the error extra.
     */
    fun sendBroadcastActionWithError(action: String, sourceText: String, targetLanguageTag: String, packageName: String, errorMessage: String) {
        val intent = Intent(action).apply {
            putExtra("source_text", sourceText)
            putExtra("target_language", targetLanguageTag)
            putExtra("package_name", packageName)
            putExtra("error", errorMessage)
        }
        broadcastManager.sendBroadcast(intent)
    }

    companion object {
        @JvmStatic
        fun resetLayoutParams(layoutParams: WindowManager.LayoutParams?): WindowManager.LayoutParams {
            // When given null, it builds fresh params. In either case the window is anchored to
            // top-start at offset 0,0 with zero width and height.
            val params = layoutParams ?: FloatingWindowHelper.createCompatLayoutParams()
            params.x = 0
            params.y = 0
            params.width = 0
            params.height = 0
            params.gravity = Gravity.TOP or Gravity.START
            return params
        }
    }

}
