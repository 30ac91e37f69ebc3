/*
 * Shows OCR or accessibility text nodes as selectable, positioned labels over a cropped
 * screenshot, and lets the user change languages to redo the translation. onCreate takes the node
 * list from the intent or from saved state, then waits for the first global layout. There
 * onGlobalLayoutChanged sets the inset, the keyboard area and the background before
 * renderResultItems builds one text view per node. Language changes go through GlobalTranslateApi
 * with RetryCallback or TranslateCallback, which call startTranslateJob to show progress and
 * translateNodes to redraw and then retranslate on IO. renderResultItems stores the list it drew
 * in nodes, which retranslate and state saving read later.
 */
package com.cylerex.inner.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import app.translate.flow.OrientationHelper
import app.translate.flow.TextNode
import app.bitmap.BitmapUtils
import app.bitmap.ContrastColorUtils
import app.language.picker.LanguageListener
import app.language.picker.LanguageOverlay
import app.log.LogConfig
import app.statusbar.getNavigationBarHeight
import app.statusbar.getScreenHeight
import app.statusbar.getStatusBarHeight
import app.language.LanguageSettings
import app.theme.ActivityThemeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.max

class MultiTranslateActivity : ComponentActivity(), LanguageListener {
    /**
     * Created on the first render and dismissed on finish or destroy; while it is non-null, later
     * renders do not build another bar.
     */
    private var languageBar: LanguageOverlay? = null
    private val resultGroupLayout by lazy {
        findViewById<FrameLayout>(R.id.result_layout)
    }
    private val bottomBarGroupLayout by lazy {
        findViewById<FrameLayout>(R.id.bottom_bar_layout)
    }
    private val progressBar by lazy {
        findViewById<ProgressBar>(R.id.progress_bar)
    }
    private val bgImage by lazy {
        findViewById<ImageView>(R.id.image_bg)
    }
    /**
     * List last drawn by renderResultItems, or restored from state; retranslate reads it and
     * updates its nodes in place.
     */
    private var nodes: ArrayList<TextNode>? = null
    /**
     * True when the nodes come from accessibility text rather than a screenshot; then there is no
     * screenshot background or keyboard area, and items are centred.
     */
    private var isAccessibility = false
    private var finishRequested = false
    private val paddingStart by lazy {
        dpToPx(5)
    }
    private val paddingEnd: Int by lazy {
        dpToPx(5)
    }
    /**
     * Read once from the default locale; it decides whether item offsets are applied as end or
     * start margins.
     */
    private val isRtl: Boolean by lazy {
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }
    /**
     * Left edge of the visible frame, set by the layout pass and subtracted from each node's x; it
     * is null before that pass and then counts as 0.
     */
    private var startInset: Int? = null
    /**
     * The layout pass always sets this to 0, so top margins equal the nodes' own top coordinates.
     */
    private var topInset: Int? = null
    /**
     * Shows the success toast only on a fresh launch; translateNodes clears it, so redraws after a
     * language change stay silent.
     */
    private var showToast = true
    private val itemClickListener = View.OnClickListener {
        onResultClick()
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; the exit action stops global
     * translation and closes this screen.
     */
    private val exitReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_FLOATING_EXIT_MULTI -> {
                    GlobalTranslateApi.stopGlobalTranslate(applicationContext)
                    finish()
                }
            }
        }
    }

    /**
     * Toggle the visibility of every result item.
     */
    private fun onResultClick() {
        // Both the container and every item call this, so one tap hides all items and a tap on the
        // uncovered container shows them again.
        for (i in 0 until resultGroupLayout.childCount) {
            val child = resultGroupLayout.getChildAt(i) ?: continue
            child.visibility = if (child.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Used for failed, mismatched or unavailable translations and for an orientation mismatch;
     * each of these closes the screen.
     */
    private fun onTranslateFailed() {
        LogConfig.Logger.error("reTranslateFailed.")
        finish()
    }

    /**
     * Area judged to be covered by a keyboard, found in the layout pass; renderResultItems skips
     * nodes that lie wholly inside it. It is null when no keyboard was found and in accessibility
     * mode.
     */
    private var keyboardRect: Rect? = null

    /**
     * Runs once after the first layout. It measures the visible window frame and records the
     * horizontal inset; for screenshots it also finds the keyboard area and sets the cropped
     * screenshot as the background.
     */
    private fun onGlobalLayoutChanged() {
        val rectInScreen = Rect()
        resultGroupLayout.getWindowVisibleDisplayFrame(rectInScreen)
        // A frame at 0,0 falls back to the view's own global visible rect.
        if (rectInScreen.top == 0 && rectInScreen.left == 0) {
            resultGroupLayout.getGlobalVisibleRect(rectInScreen)
        }

        startInset = rectInScreen.left
        topInset = 0
        LogConfig.Logger.info(
            "onGlobalLayout",
            "top:$topInset, statusBar:${getStatusBarHeight()}, start:$startInset"
        )

        if (isAccessibility) {
            bgImage.visibility = View.GONE
        } else {
            // Set the screenshot as the background of the result interface 嵌到 resultGroupLayout 中
            bgImage.visibility = View.VISIBLE
            val originalBitmap = GlobalTranslateApi.impl?.getTranslator()?.loadLastBitmap()
            if (originalBitmap != null) {
                LogConfig.Logger.info("SkyTest", "get bitmap:${originalBitmap.width}x${originalBitmap.height}")
                LogConfig.Logger.info("SkyTest", "rect:${rectInScreen}")
                val barStatusHeight = getStatusBarHeight()
                val barNavigationHeight = getNavigationBarHeight()
                val screenHeight = getScreenHeight()
                // Example: a 2400 px screen with an 80 px status bar and a 120 px navigation bar
                // gives a content height of 2200.
                val contentHeight = screenHeight - barStatusHeight - barNavigationHeight
                //虚拟按键隐藏计算
                val bitmapHeight = if (contentHeight == screenHeight) {
                    contentHeight - barNavigationHeight
                } else {
                    contentHeight
                }
                // A keyboard is assumed only when the frame is more than 200 px shorter than the
                // content height. For example, content 2200 and a 1400 px tall frame give a rect
                // from the frame bottom down to 2200.
                val keyboard = if (isAccessibility) null
                else if (rectInScreen.height() >= contentHeight || contentHeight - rectInScreen.height() <= 200) null
                else Rect(rectInScreen.left, rectInScreen.bottom, rectInScreen.right, contentHeight)
                keyboardRect = keyboard

                LogConfig.Logger.info("SkyTest", "keyboard:${keyboard}")
                LogConfig.Logger.info("SkyTest", "NavigationBarHeight:${barNavigationHeight}, screenHeight:${screenHeight}, contentHeight:${contentHeight}, width:${rectInScreen.width()}, height:${rectInScreen.height()}, " +
                        "bmHeight:$bitmapHeight")
                // Crops from the top of the screenshot at the frame's left edge, with the frame
                // width and the computed height; if cropping returns null, the uncropped bitmap is
                // shown.
                val croppedBitmap = BitmapUtils.cropBitmap(
                    originalBitmap, rectInScreen.left, 0, rectInScreen.width(), bitmapHeight
                )
                LogConfig.Logger.info("SkyTest", "bm is null:${croppedBitmap == null}")
                if (croppedBitmap != null) {
                    bgImage.setImageBitmap(croppedBitmap)
                } else {
                    bgImage.setImageBitmap(originalBitmap)
                }
            }
        }
    }

    /**
     * Called by the callbacks when they retry; the spinner stays until the next renderResultItems
     * hides it.
     */
    internal fun startTranslateJob() {
        lifecycleScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Callback results may arrive off the main thread, so the work hops to Main. The nodes are
     * drawn as received, and only on success are their texts translated again into targetLanguage
     * on IO.
     */
    internal fun translateNodes(success: Boolean, nodes: ArrayList<TextNode>?, targetLanguage: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            showToast = false
            renderResultItems(resultGroupLayout, nodes)
            if (success) {
                withContext(Dispatchers.IO) {
                    retranslate(targetLanguage)
                }
            }
        }
    }

    /**
     * Translates the texts of the current nodes again and redraws them on success.
     */
    private fun retranslate(targetLanguage: String) {
        // Reads the field set by the render in translateNodes. Texts are sent in node order, so
        // the i-th result belongs to the i-th node.
        if (nodes != null) {
            val texts = ArrayList<String>()
            nodes?.forEach { texts.add(it.originText) }
            val job = GlobalTranslateApi.impl?.let { impl ->
                impl.translateTexts(applicationContext, texts, targetLanguage)?.let { translatedTexts ->
                    val size = nodes?.size
                    // A null size or a count mismatch means the results cannot be paired with
                    // nodes; returning here skips the failure call at the end.
                    if (size == null || size != translatedTexts.size) {
                        onTranslateFailed()
                        return
                    }
                    for (i in 0 until size) {
                        nodes?.get(i)?.updateTranslation(translatedTexts[i])
                    }
                    // Views may only be touched on the main thread, so the redraw is posted there.
                    lifecycleScope.launch(Dispatchers.Main) {
                        renderResultItems(resultGroupLayout, nodes)
                    }
                }
            }
            // job is null when there is no implementation or translateTexts returned null; both
            // cases fall through to the failure below.
            if (job != null) {
                return
            }
        }
        onTranslateFailed()
    }

    /**
     * Reads the current language pair off the main thread; showLanguageBar then switches to Main
     * to build the view.
     */
    private suspend fun initLanguageBar() {
        withContext(Dispatchers.IO) {
            showLanguageBar(GlobalTranslateApi.sourceLanguage, GlobalTranslateApi.targetLanguage)
        }
    }

    private suspend fun showLanguageBar(fromLanguage: String?, toLanguage: String?) {
        withContext(Dispatchers.Main) {
            // Every render schedules this call, so the null check keeps a second bar from being
            // shown.
            if (languageBar == null) {
                languageBar = LanguageOverlay.instance.also {
                    it.show(this@MultiTranslateActivity, bottomBarGroupLayout, fromLanguage, toLanguage ?: "",
                        this@MultiTranslateActivity, !isAccessibility)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityThemeHelper.dismissOverlay(applicationContext)
        OrientationHelper.setOrientationFixed(this, OrientationHelper.isOrientationFixed(this).not())
        // Registered before any early return, so the unregister in onDestroy always has a matching
        // registration.
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(exitReceiver, IntentFilter(ACTION_FLOATING_EXIT_MULTI))

        setContentView(R.layout.gt_activity_translate_result)

        // A null bundle means a fresh launch: the nodes come from the intent and the toast is
        // shown. After recreation the nodes come from saved state.
        showToast = savedInstanceState === null
        val nodes: ArrayList<TextNode>? = if (savedInstanceState === null) {
             intent.getParcelableArrayListExtra(EXTRA_TEXT_NODES)
        } else {
            savedInstanceState.getParcelableArrayList(
                EXTRA_TEXT_NODES
            )
        }

        // Just check the orientation settings:
        if (intent.getBooleanExtra(
                EXTRA_ORIENTATION_PORTRAIT,
                false
            )
            != OrientationHelper.isPortrait(this)
        ) {
            // The portrait flag in the intent differs from the current orientation, so the
            // activity closes before any view is placed. A recreation after rotation checks the
            // same intent, so it closes too.
            onTranslateFailed()
            return
        }

        // A saved value wins over the intent extra; both default to false.
        isAccessibility = savedInstanceState?.getBoolean(STATE_IS_ACCESSIBILITY_FROM, isAccessibility)
            ?: intent.getBooleanExtra(EXTRA_IS_ACCESSIBILITY_FROM, isAccessibility)

        // The listener removes itself, so this runs once per activity instance; the inset and
        // keyboard area must be known before items are placed.
        resultGroupLayout.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    resultGroupLayout.viewTreeObserver?.removeOnGlobalLayoutListener(
                        this
                    )
                    onGlobalLayoutChanged()
                    renderResultItems(resultGroupLayout, nodes)
                }
            }
        )

        resultGroupLayout.setOnClickListener {
            onResultClick()
        }
    }

    /**
     * Rebuilds every item view. It hides the spinner, clears the old items and places one text
     * view per kept node, then stores the list and schedules the language bar once the activity is
     * resumed.
     */
    private fun renderResultItems(resultGroupLayout: FrameLayout?, nodes: ArrayList<TextNode>?) {
        if (resultGroupLayout == null) {
            return
        }
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }

        // Clear:
        if (resultGroupLayout.childCount > 0) {
            // Click listeners are detached before removal, so the removed views drop the shared
            // listener.
            for (index in 0 until resultGroupLayout.childCount) {
                resultGroupLayout[index].setOnClickListener(null)
            }
            resultGroupLayout.removeAllViews()
        }

        val spacing = dpToPx(4)
        // Screenshot used for item backgrounds; accessibility mode has none, so items there get
        // the plain drawables.
        val bitmap = if (isAccessibility) {null} else{GlobalTranslateApi.impl?.getTranslator()?.loadLastBitmap()}
        // Nodes lying wholly left of or above the screen, with right or bottom below 0, are
        // dropped.
        nodes?.filter {
            it.boxRect.right >= 0 &&
                    it.boxRect.bottom >= 0
        }?.forEach { node ->
            val keyboard = keyboardRect
            // Only nodes with all edges inside the keyboard area are skipped; partly covered ones
            // are still drawn.
            if (keyboard != null && isNodeInside(node, keyboard)) {
                // The text lies inside the keyboard area, so just skip:
                return@forEach
            }

            val itemView = AppCompatTextView(this).apply {
                setPadding(this@MultiTranslateActivity.paddingStart, 0, this@MultiTranslateActivity.paddingEnd, 0)
                setTextIsSelectable(true)
                setOnClickListener(itemClickListener)
                // 5.sp.value is the plain number 5, so text shrinks from 14 sp down to 5 sp in 1
                // sp steps to fit the box.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    5.sp.value.toInt(),
                    14.sp.value.toInt(),
                    1.sp.value.toInt(),
                    TypedValue.COMPLEX_UNIT_SP
                )
                gravity = if (isAccessibility) Gravity.CENTER else Gravity.START or
                        Gravity.CENTER_VERTICAL
                // The translation is shown when the node is translated and either had no source
                // text or got a non-empty result; otherwise the error string appears.
                text = if (node.isTranslated() && (node.originText.isEmpty() || !node.translateResult.isNullOrEmpty())) {
                    node.translateResult
                } else {
                    resources.getString(R.string.gt_text_translating_error)
                }
                if (bitmap == null) {
                    setTextColor(
                        ContextCompat.getColor(
                            applicationContext, R.color.gl_txt_color
                        )
                    )
                    setBackgroundResource(
                        if (isAccessibility.not()) {
                            R.drawable.gt_text_item_bg_ocr
                        } else {
                            R.drawable.gt_text_item_bg
                        }
                    )
                } else {
                    // The colour is picked from the whole screenshot, not from the node's own
                    // area.
                    val textColor = ContrastColorUtils.contrastTextColor(bitmap)

                    // Background is a blurred patch around the node's box, widened by 5 dp per
                    // side and clamped at 0 on the left and top. For example, at density 3 a
                    // 300x40 box at (100,200) crops a 330x70 area from (85,185).
                    val blurredBitmap = BitmapUtils.blurBitmap(applicationContext, BitmapUtils.cropBitmap(
                        bitmap,
                        max(0, node.boxRect.left - dpToPx(5)),
                        max(0, node.boxRect.top - dpToPx(5)),
                        node.boxRect.width() + dpToPx(10),
                        node.boxRect.height() + dpToPx(10)))
                    if (blurredBitmap != null) {
                        background = BitmapDrawable(resources, blurredBitmap)
                        setTextColor(textColor)
                    }else{
                        setTextColor(textColor)
                        setBackgroundResource(
                            if (isAccessibility.not()) {
                                R.drawable.gt_text_item_bg_ocr
                            } else {
                                R.drawable.gt_text_item_bg
                            }
                        )
                    }
                }
            }

            // Each item is 4 dp larger than the node's layout bounds in both directions.
            val params = FrameLayout.LayoutParams(node.layoutBounds.width() + spacing,
                node.layoutBounds.height() + spacing)

            /**
             * 设置RTL和LTR语言下的 对齐方式
             */
            if (isRtl) {
                // Same offset as in the LTR case, measured from the end edge together with END
                // gravity.
                params.marginEnd = node.layoutBounds.left - (startInset ?: 0) - dpToPx(1)
            } else {
                // Example: left 300, a start inset of 0 and 1 dp equal to 3 px give a 297 px
                // margin.
                params.marginStart = node.layoutBounds.left - (startInset ?: 0) - dpToPx(1)
            }
            params.topMargin = node.layoutBounds.top - (topInset ?: 0)
            params.gravity = if (isRtl) Gravity.TOP or Gravity.END else Gravity.TOP or Gravity.START

            resultGroupLayout.addView(itemView, params)
        }
        // The screenshot is only read while the items are built, so it is recycled after the loop;
        // errors are only printed.
        try {
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stored here so that retranslate and onSaveInstanceState see the list that is on screen.
        this.nodes = nodes
        if (showToast) {
            Toast.makeText(applicationContext,
                getString(R.string.gt_result_success, Locale.forLanguageTag(LanguageSettings.getTargetLanguage()).displayName),
                Toast.LENGTH_LONG).show()
        }
        lifecycleScope.launchWhenResumed {
            initLanguageBar()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(
            EXTRA_IS_NEED_TOP_MARGIN, false
        )
        // Keeps the mode and the drawn nodes, so a recreated activity can redraw without relying
        // on the intent.
        outState.putBoolean(STATE_IS_ACCESSIBILITY_FROM, isAccessibility)
        nodes?.let {
            outState.putParcelableArrayList(
                EXTRA_TEXT_NODES, it
            )
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, so it only refills the field; drawing uses the list that onCreate
        // read.
        nodes = savedInstanceState.getParcelableArrayList(
            EXTRA_TEXT_NODES
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Turns off the transition animation when the screen is left; finish does the same.
        overridePendingTransition(0, 0)
    }

    /**
     * Tears down the language bar and drops the node list as soon as closing is requested, before
     * onDestroy.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        languageBar?.dismiss()
        languageBar = null
        nodes = null
        finishRequested = false
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(exitReceiver)
        // Tells other components through a local broadcast that this screen is gone.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent(ACTION_FLOATING_FINISH_MULTI))

        super.onDestroy()
        languageBar?.dismiss()
        languageBar = null
        nodes = null
        finishRequested = false
    }


    /**
     * Saves the new source language, then reruns the whole translation. RetryCallback takes the
     * target from GlobalTranslateApi, falling back to "en"; without an implementation the screen
     * closes.
     */
    override fun onFromLanguageChanged(fromLanguageCode: String) {
        GlobalTranslateApi.setLanguageTag(fromLanguageCode, GlobalTranslateApi.targetLanguage)
        languageBar?.setSrcLanguage(fromLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            GlobalTranslateApi.impl?.translateWithListenerUi(RetryCallback(this@MultiTranslateActivity))
                ?: onTranslateFailed()
        }
    }

    /**
     * Works like the source change, but the chosen target code travels in TranslateCallback, and
     * retranslate uses it directly.
     */
    override fun onToLanguageChanged(toLanguageCode: String) {
        GlobalTranslateApi.setLanguageTag(GlobalTranslateApi.sourceLanguage, toLanguageCode)
        languageBar?.setDstLanguage(toLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            GlobalTranslateApi.impl?.translateWithListenerUi(TranslateCallback(this@MultiTranslateActivity, toLanguageCode))
                ?: onTranslateFailed()
        }
    }

    companion object {
        const val EXTRA_TEXT_NODES = "nodes"
        const val EXTRA_IS_ACCESSIBILITY_FROM = "is_accessibility_from"
        const val EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait"
        private const val EXTRA_IS_NEED_TOP_MARGIN = "isNeedTopMargin"
        private const val STATE_IS_ACCESSIBILITY_FROM = "isAccessibilityFrom"
        private const val ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"
        private const val ACTION_FLOATING_FINISH_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

        /**
         * Whether all edges of the node's layout bounds lie within [rect].
         */
        private fun isNodeInside(node: TextNode, rect: Rect): Boolean {
            // Edges are compared inclusively: bounds (10,1500,200,1540) inside rect
            // (0,1400,1080,2200) give true, while a box whose top is at 1390 gives false.
            val bounds = node.layoutBounds
            val contains = bounds.left >= rect.left && bounds.left <= rect.right &&
                    bounds.top >= rect.top && bounds.top <= rect.bottom &&
                    bounds.right >= rect.left && bounds.right <= rect.right &&
                    bounds.bottom >= rect.top && bounds.bottom <= rect.bottom
            LogConfig.Logger.debug("SkyTest", "in:${node.layoutBounds}, out:$rect, contains:$contains, ${node.originText}")
            return contains
        }

        private fun dpToPx(dp: Int): Int {
            // Uses the system display metrics and truncates: 5 dp at density 2.75 is 13.75, giving
            // 13 px.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                Resources.getSystem().displayMetrics
            ).toInt()
        }
    }
}
