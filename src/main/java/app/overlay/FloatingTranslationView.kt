/*
 * Shows a floating translation panel as a window-manager overlay for text selected in another app,
 * and sends clicks on its copy, voice, star and share buttons out as broadcasts and calls on the
 * shared controller. onTextSelected attaches the view if needed, ignores a repeat of the selection
 * already shown, and cancels the previous selection's job. It then starts a new IO job that
 * detects the language and, on the main thread, shows loading, requests the translation and places
 * the panel above or below the selected rectangle. The companion functions take the view as an
 * argument and handle the loading state, the request with its callbacks, the shown result and the
 * position math. hideTranslation removes the window, stops speech and broadcasts the removal.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import app.access.setTextColorRes
import app.translation.TranslationService
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.view.overlay.BaseOverlayView
import com.cylerex.translate.language.R as LanguageR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class FloatingTranslationView(context: Context) : TranslateOverlay(context), View.OnClickListener {

    /**
     * Language tag of the latest selection, set by the background job. The voice button speaks in
     * it, and while it is null a voice click only stops playback.
     */
    var targetLanguage:String? = null

    /** The work of the latest selection; a newer selection cancels it. */
    private var selectionJob: Job? = null

    private val listenViewDrawBounds: Rect = Rect()

    /**
     * Inflates the panel under a Material light theme wrapper, so the layout is inflated with that
     * theme applied. All five buttons share this class as their click listener, so onClick tells
     * them apart by view id.
     */
    override fun createContentView(): View {
        val contextWrapper =
            ContextThemeWrapper(context, LanguageR.style.Theme_MaterialComponents_Light)
        val layoutInflater = LayoutInflater.from(contextWrapper)
        val contentView = layoutInflater.inflate(R.layout.gt_layout_content_view, null)
        (contentView as? BaseOverlayView)?.setSetOnBackClickListener {
            hideTranslation()
            return@setSetOnBackClickListener true
        }
        // handleTouch returns false, so touches are not consumed here. An outside touch hides the
        // panel.
        contentView.setOnTouchListener { v, event -> handleTouch(this, v, event) }

        val copyButton: View = contentView.findViewById(R.id.btn_copy)
        val playButton: View = contentView.findViewById(R.id.btn_voice)
        val favorView: View = contentView.findViewById(R.id.btn_star)
        val shareButton: View = contentView.findViewById(R.id.btn_shared)
        val settingLanguageButton: View = contentView.findViewById(R.id.btn_setting_language)
        copyButton.setOnClickListener(this)
        playButton.setOnClickListener(this)
        favorView.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        settingLanguageButton.setOnClickListener(this)
        return contentView
    }

    /**
     * Each handled button except the language button also sends a matching ACTION_CLICK_*
     * broadcast after its own work.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_copy) {
            // The tag holds the string that showResult stored, and showResult makes this button
            // visible only when that string is non-empty. The text is sent out in a clipboard
            // broadcast labelled "floating" rather than written here.
            val result = v!!.getTag(R.id.id_translation_view_trans_result) as String
            val intentToCopy = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
            intentToCopy.putExtra("label", "floating")
            intentToCopy.putExtra("text", result)

            Toast.makeText(
                context.applicationContext,
                R.string.gt_text_copy_success,
                Toast.LENGTH_SHORT
            ).show()
            broadcastManager.sendBroadcast(intentToCopy)
            broadcastManager.sendBroadcast(Intent("ACTION_CLICK_COPY"))
        } else if (v?.id == R.id.btn_voice) {
            val translateResult: TextView = contentView.findViewById(R.id.tv_translation)
            val resultTextContent: String = translateResult.text.toString()

            // Copied into a local so the null check smart-casts. If a language is known and
            // nothing is speaking, the shown translation is spoken in that locale, with a toast
            // when speak returns false. Otherwise any current playback stops, so the button
            // toggles.
            val targetLanguage = this.targetLanguage
            if (targetLanguage != null && !controller.isSpeaking) {
                if (!controller.speak(resultTextContent, Locale.forLanguageTag(targetLanguage))) {
                    Toast.makeText(
                        context.applicationContext,
                        R.string.gt_playback_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                controller.stop()
            }
            broadcastManager.sendBroadcast(Intent("ACTION_CLICK_PLAY"))
        } else if (v?.id == R.id.btn_star) {
            // The star's new checked state goes to updateTranslateRecord together with the trimmed
            // original and translated text.
            val checked = (v as Checkable).isChecked
            val originalTxt: TextView = contentView.findViewById(R.id.tv_content)
            val translationTxt: TextView = contentView.findViewById(R.id.tv_translation)
            updateTranslateRecord(
                originalTxt.text.toString().trim(),
                translationTxt.text.toString().trim(),
                checked
            )
            broadcastManager.sendBroadcast(Intent("ACTION_CLICK_FAVOR"))
        } else if (v?.id == R.id.btn_setting_language) {
            val translateResult: TextView = contentView.findViewById(R.id.tv_translation)
            translateResult.text.toString()
        } else if (v?.id == R.id.btn_shared) {
            val translateResult: TextView = contentView.findViewById(R.id.tv_translation)
            val resultTextContent: String = translateResult.text.toString()
            // The panel hides 400 ms after sharing starts. The delay is posted on the clicked
            // view, so it runs on that view's UI thread.
            shareText(v!!.context, resultTextContent)
            broadcastManager.sendBroadcast(Intent("ACTION_CLICK_SHARE"))
            v.postDelayed(
                { hideTranslation() }, 400
            )

        }
    }

    override fun onTextSelected(text: CharSequence,  packageName:String,rectInScreen: Rect) {
        super.onTextSelected(text, packageName,rectInScreen)

        // Attaches the panel the first time, or again after hideTranslation removed it. An add
        // failure is only logged and the method continues.
        if (!contentView.isAttachedToWindow) {
            val layoutParams = contentView.layoutParams as? WindowManager.LayoutParams
            val resetLayoutParams = TranslateOverlay.resetLayoutParams(layoutParams) // 重置一下参数后显示
            try {
                windowManager.addView(contentView, resetLayoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // nodeInfo存储的是文本、区域和包名
        val nodeInfo = text.toString() + rectInScreen.toShortString() + packageName
        if (nodeInfo.equals(contentView.getTag(R.id.id_content_view_node_info)) && contentView.visibility == View.VISIBLE) { // 内容相同且已显示就不管
            return
        }
        // Remembered so a later identical selection is skipped while the panel is visible. For
        // example, "Hi" in Rect(10,20,110,60) from package "p" gives "Hi[10,20][110,60]p".
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }

        // These are the attached view's own params, changed in place: full width, content height,
        // top-start gravity, so the y set later counts from the screen top. They take effect when
        // updateViewLayout runs inside the job.
        val layoutParams = contentView.layoutParams as WindowManager.LayoutParams
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.START or Gravity.TOP

        val contentTextView = contentView.findViewById(R.id.tv_content) as TextView
        val voiceButton = contentView.findViewById<View>(R.id.btn_voice)

        // The source text shows at once, before detection and translation finish.
        val sourceText = text.toString()
        contentTextView.text = sourceText

        // After cancellation, the old job's ensureActive throws once its blocking service calls
        // return. A stale selection therefore cannot overwrite targetLanguage or start a request.
        selectionJob?.cancel()
        // Each selection launches in a fresh MainScope. Only the selectionJob reference links
        // successive selections.
        selectionJob = MainScope().launch(Dispatchers.IO) {
            val sourceLanguage = TranslationService.detectLanguage(sourceText)
            val targetLanguage = TranslationService.translate(context,sourceText)
            // A newer selection has taken over; its own work sets the language and requests.
            ensureActive()
            this@FloatingTranslationView.targetLanguage = targetLanguage
            withContext(Dispatchers.Main) {
                // The voice button is hidden when the controller does not support the target
                // locale. showResult can show it again but never hides it.
                voiceButton.visibility =
                    if (controller.isLanguageSupported(Locale.forLanguageTag(targetLanguage))) View.VISIBLE else View.GONE
                // Loading and the request happen only for non-empty text. The request also needs
                // the panel still attached, because hideTranslation may have removed it while the
                // IO work ran.
                var loadTranslation = false
                if (!TextUtils.isEmpty(sourceText)) {
                    showLoading(this@FloatingTranslationView)
                    loadTranslation = true
                }

                if (loadTranslation && contentView.isAttachedToWindow) {
                    requestTranslation(
                        this@FloatingTranslationView,
                        sourceText,
                        sourceLanguage,
                        targetLanguage,
                        packageName
                    )
                }
                // An update failure, for example when the view was removed in the meantime, is
                // only logged.
                layoutParams.y = computeTopPosition(this@FloatingTranslationView, rectInScreen)
                try {
                    windowManager.updateViewLayout(contentView, layoutParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Removes the window synchronously when attached. Speech stops and ACTION_REMOVE_VIEW is
     * broadcast even if it was already detached, and both happen before the superclass runs.
     */
    override fun hideTranslation() {
        if (contentView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        controller.stop()
        broadcastManager.sendBroadcast(Intent("ACTION_REMOVE_VIEW"))
        super.hideTranslation()
    }

    companion object {

        /**
         * Hides the action menu and clears the old translation while the progress bar shows.
         * showResult or hideProgress later hides the bar again.
         */
        fun showLoading(floatTranslationView: FloatingTranslationView) {
            val resultTextView: TextView =
                floatTranslationView.contentView.findViewById(R.id.tv_translation)
            val resultMenu: View = floatTranslationView.contentView.findViewById(R.id.ll_menu)
            resultMenu.visibility = View.GONE
            resultTextView.text = ""
            val progressLoadingBar: ProgressBar =
                floatTranslationView.contentView.findViewById(R.id.loading_progress_bar)
            progressLoadingBar.visibility = View.VISIBLE

        }

        /**
         * Clears the translation text, calls startTranslate, then hands the text view to
         * showTranslation with two callbacks. The success callback is built from the same text,
         * languages and package. The error lambda reports the error message, or "unknown" when the
         * result or message is null, and hides the progress bar. On error the menu stays hidden
         * from showLoading.
         */
        fun requestTranslation(
            floatTranslationView: FloatingTranslationView,
            sourceText: String,
            sourceLanguage: String,
            targetLanguage: String,
            packageName: String
        ) {

            val tvTranslation: TextView =
                floatTranslationView.contentView.findViewById(R.id.tv_translation)
            tvTranslation.text = ""

            startTranslate(
                floatTranslationView,
                sourceText,
                targetLanguage,
                packageName = packageName
            )

            val translationResultTextView: TextView =
                floatTranslationView.contentView.findViewById(R.id.tv_translation)
            val resultCallback =
                TranslateResultCallback(
                    floatTranslationView,
                    targetLanguage,
                    sourceText,
                    sourceLanguage,
                    packageName
                )


            val errorCallback: (Trans) -> Unit = { trans ->
                sendTranslateError(
                    floatTranslationView,
                    sourceText,
                    targetLanguage,
                    packageName,
                    trans.result?.errorMessage ?: "unknown"
                )
                hideProgress(floatTranslationView, floatTranslationView.contentView)
            }


            floatTranslationView.showTranslation(
                translationResultTextView,
                sourceText,
                sourceLanguage,
                targetLanguage,
                resultCallback,
                errorCallback
            )
        }

        /**
         * Reveals the menu and the star, reset to unchecked for the new result, and shows the copy
         * button only when the text is non-empty, tagging it with the text for onClick. It then
         * sets and tints the text and hides the progress bar.
         */
        fun showResult(
            floatTranslationView: FloatingTranslationView,
            targetLanguage: String,
            translatedText: String
        ) {
            val voiceButton = floatTranslationView.contentView.findViewById<View>(R.id.btn_voice)
            val copySubtitle = floatTranslationView.contentView.findViewById<View>(R.id.btn_copy)
            val starCheckbox = floatTranslationView.contentView.findViewById<CheckBox>(R.id.btn_star)
            val resultTextView: TextView =
                floatTranslationView.contentView.findViewById(R.id.tv_translation)
            val resultMenu: View = floatTranslationView.contentView.findViewById(R.id.ll_menu)
            resultMenu.visibility = View.VISIBLE
            if (floatTranslationView.controller.isLanguageSupported(Locale.forLanguageTag(targetLanguage))) {
                voiceButton.visibility = View.VISIBLE
            }
            if (!TextUtils.isEmpty(translatedText)) {
                copySubtitle.setTag(R.id.id_translation_view_trans_result, translatedText)
                copySubtitle.visibility = View.VISIBLE
            } else {
                copySubtitle.visibility = View.GONE
            }
            starCheckbox.visibility = View.VISIBLE
            starCheckbox.isChecked = false
            resultTextView.text = translatedText
            resultTextView.setTextColorRes(R.color.color_floating_translation)
            // The text view also keeps the shown text as a tag, under the same key the copy button
            // uses.
            resultTextView.setTag(
                R.id.id_translation_view_trans_result,
                resultTextView.text
            )
            val progressLoadingBar: ProgressBar =
                floatTranslationView.contentView.findViewById(R.id.loading_progress_bar)

            progressLoadingBar.visibility = View.GONE

        }

        /**
         * A null view makes this a no-op.
         */
        fun hideProgress(
            floatTranslationView: FloatingTranslationView,
            contentView: View?
        ) {
            contentView?.also {
                it.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
            }
        }

        /**
         * ACTION_UP forwards to performClick, and ACTION_OUTSIDE hides the panel. Returning false
         * leaves every event unconsumed.
         */
        fun handleTouch(
            floatTranslationView: FloatingTranslationView,
            view: View,
            event: MotionEvent
        ): Boolean {
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    floatTranslationView.hideTranslation()
                }

            }
            return false
        }

        fun computeTopPosition(
            floatTranslationView: FloatingTranslationView,
            rectInScreen: Rect
        ): Int {
            // Measures with unspecified size in both directions, so measuredHeight is the panel's
            // natural height.
            floatTranslationView.contentView.measure(0, 0)
            val top = rectInScreen.top
            // Despite its name, index holds the selection's height.
            val index = rectInScreen.height()

            val margin =
                floatTranslationView.overlayContext.resources.getDimension(R.dimen.dp30).toInt() // textview与menu的默认边距
            var y = top - margin - floatTranslationView.contentView.measuredHeight // menu能放上面就放上面
            // With a margin of 90 px and a panel 400 px tall: a selection at top 600 gives
            // 600-90-400 = 110, so the panel goes above. A selection at top 300, 50 px tall, gives
            // -190, so the panel goes below at 300+50+90 = 440.
            if (y <= 0) { // 否则放下面
                y = top + index + margin
            }
            return y
        }
    }

    /**
     * Sets x and y on reset params and adds the view or updates its layout. The view is left GONE,
     * so it stays hidden until onTextSelected makes it visible. Because the duplicate check needs
     * VISIBLE, the same selection is then handled again.
     */
    fun updatePosition(xPos: Int, yPos: Int) {
        val layoutParams = contentView.layoutParams as? WindowManager.LayoutParams
        val resetLayoutParams = TranslateOverlay.resetLayoutParams(layoutParams) // 重置一下参数
        resetLayoutParams.x = xPos
        resetLayoutParams.y = yPos
        contentView.visibility = View.GONE

        try {
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, resetLayoutParams)
            } else {
                windowManager.updateViewLayout(contentView, resetLayoutParams)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
