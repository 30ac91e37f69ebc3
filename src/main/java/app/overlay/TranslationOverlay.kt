/*
 * Shows a floating translation over text selected in another app's window. On each selection,
 * onTextSelected adds the view to the window manager and sizes it to the selection rectangle. It
 * then detects the source language and picks a target in a main-thread coroutine, and hands both
 * to translateAndShow, whose callbacks broadcast success or error and pass the text on to
 * showResult. The public text and language fields hold the latest selection, and onClick
 * broadcasts them before hiding the overlay. hideTranslation detaches and clears the view so the
 * next selection starts fresh.
 */
package app.overlay

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.airbnb.lottie.LottieAnimationView
import com.cylerex.inner.overlay.R

import app.access.setTextColorRes
import app.translate.TranslationService

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open class TranslationOverlay(context: Context) : TranslateOverlay(context), View.OnClickListener {
    /**
     * These four are reset on each new selection and filled in as detection and translation
     * finish; onClick sends whatever they hold at that moment.
     */
    var sourceText: String? = null
    var targetText: String? = null
    var sourceLanguage: String? = null
    var targetLanguage: String? = null
    /**
     * Built on first use; its coroutines run on the main thread, so they can touch the views
     * directly.
     */
    private val scope by lazy { MainScope() }
    /**
     * Null until showResult first reads the preference, then cached for this instance and set to
     * false once the guide has been scheduled.
     */
    private var guideShown: Boolean? = null

    final override fun createContentView(): View {
        // The wrapper applies this light theme to everything the layout inflates, whatever the
        // theme of the host context.
        val themeWrapper = ContextThemeWrapper(
            context,
            com.cylerex.translate.language.R.style.Theme_MaterialComponents_Light
        )
        val view: View = LayoutInflater.from(themeWrapper)
            .inflate(R.layout.gt_layout_content_view_simple, null)
        // A touch outside the overlay dismisses it
        view.setOnTouchListener { v: View, event: MotionEvent ->
            when(event.action){
                MotionEvent.ACTION_DOWN->{
                    // A press fires the click listener at once, on touch down rather than on
                    // release.
                    v.performClick()
                }
                MotionEvent.ACTION_OUTSIDE->{
                    hideTranslation()
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            false
        }

        return view
    }

    final override fun onTextSelected(text: CharSequence, packageName: String, rectInScreen: Rect) {
        super.onTextSelected(text, packageName, rectInScreen)
        // The click listener is set again on every selection because hideTranslation removes it.
        contentView.setOnClickListener(this)

        if (!contentView.isAttachedToWindow) {
            try {
                // Adding an already attached view would throw, hence the check; a failed add is
                // only logged.
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // For text "Hola" in rect (10,20)-(110,60) from com.example.app the key is
        // "Hola[10,20][110,60]com.example.app".
        val contentViewTag =
            text.toString() + rectInScreen.toShortString() + packageName
        val viewNodeInfo = contentView.getTag(R.id.id_content_view_node_info) as? String
        // A repeat of the same key while the view is visible returns early, so the shown result
        // and fields are kept and no new translation starts.
        if (viewNodeInfo == contentViewTag && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.setTag(R.id.id_content_view_node_info, contentViewTag)
        sourceText = text.toString()
        // Cleared on each new selection so a click before the result arrives broadcasts an empty
        // target rather than the previous selection's text; a repeat keeps the shown result's.
        targetText = ""
        sourceLanguage = ""
        targetLanguage = ""
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val layoutParams =
            contentView.layoutParams as WindowManager.LayoutParams
        // With START|TOP gravity x and y are absolute, so the rect above gives a 100 by 40 window
        // at (10, 20) covering the selection.
        layoutParams.width = rectInScreen.width()
        layoutParams.height = rectInScreen.height()
        layoutParams.x = rectInScreen.left
        layoutParams.y = rectInScreen.top
        layoutParams.gravity = Gravity.START or Gravity.TOP
        try {
            val str = text.toString()
            // Empty text skips translation, but the view is still resized and shown.
            if (!TextUtils.isEmpty(str)) {
                scope.launch {
                    val source = TranslationService.detectLanguage(str)
                    val target = TranslationService.getTargetLanguage(context, str)
                    // Both languages are stored before translating so a click during translation
                    // reports them.
                    targetLanguage = target
                    sourceLanguage = source
                    // The overlay may have been hidden while the languages were being worked out;
                    // then nothing is translated.
                    if (contentView.isAttachedToWindow) {
                        translateAndShow(this@TranslationOverlay, str, source, target, packageName)
                    }
                }
            }
            // launch only schedules its block on the main dispatcher, so this runs first and the
            // view is placed before any result fills it.
            windowManager.updateViewLayout(contentView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The listener, text and selection key are cleared before removal, so a re-added view starts
     * blank and translates again. The parent hide always runs, attached or not.
     */
    override fun hideTranslation() {
        if (contentView.isAttachedToWindow) {
            try {
                contentView.setOnClickListener(null)
                contentView.findViewById<TextView>(R.id.tv_translation).text = ""
                contentView.setTag(R.id.id_content_view_node_info, null)
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.hideTranslation()
    }

    final override fun onClick(v: View?) {
        // Only clicks on the overlay itself count; the target extras are still empty strings if
        // the translation has not arrived.
        if (v == contentView) {
            val intent = Intent("broadcast_simple_click")
            intent.putExtra("source_text", sourceText)
            intent.putExtra("source_language", sourceLanguage)
            intent.putExtra("target_text", targetText)
            intent.putExtra("target_language", targetLanguage)
            broadcastManager.sendBroadcast(intent)
            hideTranslation()
        }
    }

    private fun hideLoading(view: View?) {
        // A null view or a layout without the progress bar is ignored.
        view?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    /**
     * Hook for subclasses, called last in showResult after the loader is hidden; the default does
     * nothing.
     */
    open fun onTranslationResult(translation: String, targetLanguageTag: String, tvTranslation: TextView) {}

    private fun showResult(resultText: String, toLanguage: String) {
        val resultTextView = contentView.findViewById<TextView>(R.id.tv_translation)
        resultTextView.text = resultText
        resultTextView.setTextColorRes(R.color.color_floating_translation)
        resultTextView.setTag(R.id.id_translation_view_trans_result, resultTextView.text)
        // The click guide is shown until it has been played once; the flag is kept in preferences
        if (guideShown == null) {
            // Under the monkey test tool the preference is neither read here nor written below, so
            // the guide plays once per overlay instance.
            guideShown = if (!ActivityManager.isUserAMonkey()) {
                context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
                    ?.getBoolean("key_overlay_text_is_show_click_guide", true) ?: true
            } else {
                true
            }
        }
        // The guide appears 400 ms after the result and is hidden at 4000 ms, so it is visible for
        // 3.6 s.
        if (guideShown != false) {
            val lottieAnimationView = contentView.findViewById<LottieAnimationView>(R.id.lottie_guide)
            lottieAnimationView.maxHeight = context.resources.getDimension(R.dimen.dp54).toInt()
            lottieAnimationView.maxWidth = context.resources.getDimension(R.dimen.dp54).toInt()
            lottieAnimationView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            lottieAnimationView.setScale(1f)
            lottieAnimationView.postDelayed({ showGuide(lottieAnimationView) }, 400)
            lottieAnimationView.postDelayed({ hideGuide(lottieAnimationView) }, 400 + 3600)
            // Cleared before the delayed calls run, so a second result on this instance schedules
            // no second guide.
            guideShown = false
            if (!ActivityManager.isUserAMonkey()) {
                context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean("key_overlay_text_is_show_click_guide", false)
                    ?.apply()
            }
        }
        hideLoading(contentView)
        onTranslationResult(resultText, toLanguage, resultTextView)
    }

    /**
     * Moves the overlay to absolute x and y on params from resetLayoutParams and hides it. Because
     * it is then not VISIBLE, even a repeat of the last selection passes the check in
     * onTextSelected and translates again.
     */
    fun updatePosition(x: Int, y: Int) {
        val lp =
            resetLayoutParams(
                contentView.layoutParams as? WindowManager.LayoutParams
            )
        lp.x = x
        lp.y = y
        contentView.visibility = View.GONE
        try {
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, lp)
            } else {
                windowManager.updateViewLayout(contentView, lp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        private fun showGuide(lottieAnimationView: LottieAnimationView) {
            lottieAnimationView.visibility = View.VISIBLE
        }

        private fun hideGuide(lottieAnimationView: LottieAnimationView) {
            lottieAnimationView.visibility = View.GONE
        }

        private fun displayResult(
            overlay: TranslationOverlay,
            resultText: String?,
            toLanguage: String
        ) {
            overlay.showResult(resultText!!, toLanguage)
        }

        private fun translateAndShow(
            overlay: TranslationOverlay,
            sourceText: String,
            sourceLanguage: String?,
            targetLanguage: String,
            packageName: String
        ) {
            // Clears the previous text and shows the loader before the translation starts, so
            // stale output is never shown beside the spinner.
            overlay.contentView.findViewById<TextView>(R.id.tv_translation).text = ""
            val loadingBar = overlay.contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)
            loadingBar.visibility = View.VISIBLE
            overlay.startTranslate(sourceText, targetLanguage, packageName)
            // The first callback handles success and the second handles failure; both end with the
            // loader hidden.
            overlay.showTranslation(
                overlay.contentView.findViewById(R.id.tv_translation),
                sourceText,
                sourceLanguage,
                targetLanguage,
                { resultBean ->
                    val translatedText = resultBean.result?.translation?.trim()?.toString()
                    // A null or blank translation counts as no result: the loader is hidden,
                    // nothing is shown or broadcast, and targetText keeps its value.
                    if (!TextUtils.isEmpty(translatedText)) {
                        overlay.targetText = translatedText
                        val detectedLanguage =
                            resultBean.result?.detectedLanguage ?: "unknown"
                        // A null source language is reported as AUTO and a missing detected
                        // language as unknown.
                        overlay.sendTranslateSuccess(
                            "ACTION_OVERLAY_TRANSLATE_SUCCESS",
                            sourceText,
                            sourceLanguage ?: "AUTO",
                            targetLanguage,
                            packageName,
                            detectedLanguage
                        )
                        displayResult(overlay, translatedText, targetLanguage)
                    } else {
                        overlay.hideLoading(overlay.contentView)
                    }
                },
                { resultBean ->
                    val errorMsg = resultBean.result?.errorMessage ?: "unknown"
                    // The error broadcast carries the message, or unknown, and targetText stays as
                    // it was, so a later click sends no translation.
                    overlay.sendTranslateError(
                        sourceText,
                        targetLanguage,
                        packageName,
                        errorMsg
                    )
                    overlay.hideLoading(overlay.contentView)
                }
            )
        }
    }
}
