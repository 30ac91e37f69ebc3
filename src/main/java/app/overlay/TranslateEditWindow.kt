/*
 * Translates the text of an editable accessibility node in place, and shows a floating overlay
 * over that node while a request is running. translateNode first looks for a per-node entry in
 * NodeTextStore; a hit whose stored source equals the current text is written straight into the
 * node. Otherwise language detection runs on an IO coroutine and then calls showOnNode on the main
 * thread. showOnNode places contentView over the node's screen rectangle and sends the request. On
 * success it writes the result into the node, stores it, hides the overlay and posts message 300
 * to handler. Every failure goes through showError, which shows a status, broadcasts the error,
 * posts 400 and hides the overlay after a delay.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.access.NetworkChecker
import app.access.setTextColorRes
import app.request.TranslateRequest
import app.store.NodeTextStore
import app.translate.TranslationService
import app.util.getTextOrDescription
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.translate.language.R.style
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

class TranslateEditWindow(context: Context, handler: FloatingContainer.FloatingHandler?) :
    TranslateOverlay(context) {
    /**
     * Receives message 300 after a successful translation and 400 after an error; when null,
     * nothing is notified.
     */
    val handler: Handler? = handler

    /**
     * Reused buffer that getBoundsInScreen refills on each showOnNode call, so it only holds the
     * bounds of the most recent node.
     */
    val screenBounds = Rect()

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        // Inflating through a Theme_MaterialComponents_Light wrapper styles the layout with that
        // theme whatever theme the given context has.
        val inflater = LayoutInflater.from(
            ContextThemeWrapper(
                context,
                style.Theme_MaterialComponents_Light
            )
        )
        // With a null root the XML root's layout params are dropped; showOnNode supplies
        // WindowManager.LayoutParams when the view is added.
        return inflater.inflate(R.layout.gt_layout_content_edit, null).apply {
            // ACTION_OUTSIDE only arrives if the window params set FLAG_WATCH_OUTSIDE_TOUCH;
            // returning false leaves every event unconsumed.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_OUTSIDE) {
                    hideTranslation()
                }
                false
            }
        }
    }

    fun translateNode(node: AccessibilityNodeInfo) {
        // Trimming makes whitespace-only text count as empty, so nothing is translated. A null
        // package name becomes an empty string.
        val sourceText = node.getTextOrDescription().toString().trim()
        val pkgName = node.packageName?.toString() ?: ""
        if (TextUtils.isEmpty(sourceText)) {
            return
        }
        var translate: String? = null
        // Any parse or cast failure is logged and treated as a cache miss. Example: a stored entry
        // of ["Hola","Hello"] used on a node whose text is "Hello" gives "Hola", but if the text
        // is now "Hello!" the source no longer matches and a new request is made.
        try {
            // Cached entry is a JSON array of [translation, source text]
            NodeTextStore.load(context, node)?.let { content ->
                val jsonArray =
                    Json.decodeFromString<JsonArray>(content)
                // Arrays of any other length are ignored, which also counts as a miss.
                if (jsonArray.size == 2) {
                    val translation = jsonArray[0].jsonPrimitive.content
                    val source = jsonArray[1].jsonPrimitive.content
                    if (source == sourceText) {
                        translate = translation
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (translate == null) {
            // Language detection and target resolution run off the main thread, and the start
            // broadcast goes out before the overlay appears.
            GlobalScope.launch(Dispatchers.IO) {
                val sourceLang = TranslationService.detectLanguage(sourceText)
                val targetLang = TranslationService.resolveTargetLanguage(context, sourceText)
                sendBroadcastAction(
                    "ACTION_EDIT_TEXT_TRANSLATE_START",
                    sourceText,
                    targetLang,
                    pkgName
                )
                // Window and view changes must happen on the main thread, so showOnNode is
                // switched there.
                withContext(Dispatchers.Main) {
                    showOnNode(sourceText, sourceLang, targetLang, pkgName, node)
                }
            }
        } else {
            // A cache hit sets the text directly, with no overlay and no broadcasts; a failure of
            // performAction is ignored without logging.
            try {
                val arguments = Bundle()
                arguments.putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    translate
                )
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The view is only removed if it is attached, and the status is cleared first so the next
     * showOnNode starts without an old message; super is called either way.
     */
    override fun hideTranslation() {
        if (contentView.isAttachedToWindow) {
            try {
                val statusView = contentView.findViewById<TextView>(R.id.tv_status)
                statusView?.visibility = View.GONE
                statusView?.text = ""
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.hideTranslation()
    }

    fun showOnNode(
        sourceText: String,
        sourceLang: String,
        targetLang: String,
        pkg: String,
        node: AccessibilityNodeInfo,
    ) {
        // resetLayoutParams is applied even when the view has no params yet, and the params it
        // returns are the ones used for both addView and updateViewLayout.
        val layoutParams =
            (contentView.layoutParams as? WindowManager.LayoutParams).resetLayoutParams()
        // Both checks stop addView from running on a view that already has a parent, which the
        // window manager would reject.
        if (!contentView.isAttachedToWindow && contentView.parent == null) {
            try {
                windowManager.addView(contentView, layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        node.getBoundsInScreen(screenBounds)
        // The overlay covers exactly the node's rectangle: a node at left 40, top 300, size
        // 600x120 gives x=40, y=300, width=600, height=120.
        layoutParams.apply {
            x = screenBounds.left
            y = screenBounds.top
            width = screenBounds.width()
            height = screenBounds.height()
        }
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        try {
            windowManager.updateViewLayout(contentView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val statusView = contentView.findViewById<TextView>(R.id.tv_status)
        contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility =
            View.VISIBLE
        // The first lambda receives the response and the second receives a thrown error; both end
        // in either the success path or showError.
        TranslateRequest.translate(
            sourceText, sourceLang, targetLang, {
                val code = it.result?.code
                // A missing code is treated like a non-zero one; the return leaves only this
                // lambda.
                if (code == null || code != 0) {
                    val errorMessage = it.result?.errorMessage ?: "unknown"
                    showError(sourceText, targetLang, pkg, errorMessage)
                    return@translate
                }
                val translation = it.result?.translatedText
                if (translation != null) {
                    // When the response has no source language, "AUTO" is reported instead.
                    sendTranslateSuccess(
                        "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", sourceText,
                        it.result!!.sourceLanguage ?: "AUTO", targetLang, pkg,
                        it.result?.provider ?: "unknown"
                    )
                    insertTranslateRecord(sourceText, translation, targetLang)
                    try {
                        val arguments = Bundle()
                        arguments.putCharSequence(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                            translation
                        )
                        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
                    } catch (e: Exception) {
                    }
                    // Results identical to the source are not stored, so no cache entry maps a
                    // text to itself.
                    if (sourceText != translation) {
                        NodeTextStore.save(context, sourceText, translation, node)
                    }
                    contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility =
                        View.GONE
                    hideTranslation()
                    // The overlay is hidden before the success message is posted.
                    handler?.sendEmptyMessage(300)
                } else {
                    showError(sourceText, targetLang, pkg, "SUCCESS but translation==null")
                }
            }, {
                showError(sourceText, targetLang, pkg, it.message ?: "unknown")
            })
    }

    fun showError(
        sourceText: String,
        targetLang: String,
        pkg: String,
        errorReason: String,
    ) {
        val statusView = contentView.findViewById<TextView>(R.id.tv_status)
        // Online failures show a gray generic error; offline failures show a red network error
        // that opens wireless settings when tapped.
        if (NetworkChecker.isOnline(context)) {
            statusView.setText(R.string.gt_text_translating_error)
            statusView.setTextColorRes(R.color.color_floating_failure_gray)
        } else {
            statusView.setTextColorRes(R.color.color_floating_failure_red)
            statusView.setOnClickListener {
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                statusView.context.startActivity(intent)
            }
            statusView.setText(R.string.gt_network_error)
        }
        statusView.visibility = View.VISIBLE
        sendBroadcastActionWithError(
            "ACTION_EDIT_TEXT_TRANSLATE_ERROR",
            sourceText,
            targetLang,
            pkg,
            errorReason
        )
        // The status stays visible for 1200 ms, then hideTranslation clears it and removes the
        // overlay.
        scheduleDismiss(statusView)
        contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
        // The progress bar is hidden before 400 is posted to handler.
        handler?.sendEmptyMessage(400)
    }

    fun scheduleDismiss(statusView: TextView) {
        // The runnable is posted on the status view itself, so it runs on the main thread.
        statusView.postDelayed({
            hideTranslation()
        }, 1200L)
    }
}
