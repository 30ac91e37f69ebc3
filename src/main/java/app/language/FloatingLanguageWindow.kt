/*
 * Shows a bar with the source and target language labels, and two language pickers that can take
 * its place. show() inflates the bar or reuses the cached one, binds the labels and click
 * handlers, and adds it at the bottom of a given container. Tapping the target label opens the
 * float picker when a callback is set. Tapping the source label opens the bottom picker, but only
 * in multi-line mode. Each picker hides the bar, is inflated once and cached, and joins the stored
 * container or, without one, becomes its own overlay window. Cancel brings the bar back, and
 * dismiss() detaches every view and clears the shared state.
 */
package app.language

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R
import java.util.Locale

class FloatingLanguageWindow {
    /**
     * Cached bar. While it is set, inflateRootView returns it unchanged, so codes passed to later
     * show() calls do not update the labels; setSrcLanguage and setDstLanguage do that.
     */
    private var rootView: View? = null
    /**
     * Only checked for null here: with no callback, neither picker opens.
     */
    private var callback: LanguageChangeListener? = null
    /**
     * Raw codes as last bound, read when a picker is first built to choose its preselected row.
     */
    private var dstLanguageCode: String? = null
    private var srcLanguageCode: String? = null
    /**
     * Set by show(). When it is null, the pickers are added through the WindowManager instead of a
     * view group.
     */
    private var container: ViewGroup? = null
    private var floatDialogView: View? = null
    private var languageList: RecyclerView? = null
    private var cancelButton: TextView? = null
    /**
     * Each picker has its own repository, created on first use.
     */
    private val floatRepository by lazy {
        LanguageRepository()
    }
    private var bottomDialogView: View? = null
    private var bottomLanguageList: RecyclerView? = null
    private var bottomCancelButton: TextView? = null
    private val bottomRepository by lazy {
        LanguageRepository()
    }

    /**
     * Sends a local broadcast with a fixed action on the application context; nothing else happens
     * here.
     */
    private fun onCloseClick(root: View, view: View) {
        root.context?.also { context ->
            val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * Opens the translation app's launch intent with a deep-link data URI. When no launch intent
     * exists, or starting it throws, the code falls through to the store page.
     */
    private fun onTranslateClick(root: View, view: View) {
        root.context?.also { context ->
            try {
                context.packageManager.getLaunchIntentForPackage("com.zaz.translate")?.also { appIntent ->
                    val dataUri = Uri.parse("hitranslate://com.zaz.translate/dictionary")
                    appIntent.data = dataUri
                    context.startActivity(appIntent)
                    // Non-local return out of the inline also, so a successful launch skips the
                    // store fallback.
                    return
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // App not installed or launch failed: open its store page instead
            try {
                // If no activity handles the market URI, startActivity throws; the exception is
                // printed and nothing opens.
                Intent().apply {
                    action = Intent.ACTION_VIEW
                    val dataUri = Uri.parse("market://details?id=com.zaz.translate")
                    data = dataUri
                }.also { appIntent ->
                    context.startActivity(appIntent)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onDstLanguageClick(view: View) {
        if (callback != null) {
            showFloatDialog(view.context)
        }
    }

    /**
     * Opens only when a callback is set and the bar was bound in multi-line mode.
     */
    private fun onSrcLanguageClick(multiLines: Boolean, view: View) {
        if (callback != null && multiLines) {
            showBottomDialog(view.context)
        }
    }

    /**
     * Both cancel buttons share one path: the bar comes back and both pickers are hidden.
     */
    private fun onCancelClick(view: View) {
        restoreRootView()
    }

    private fun onBottomCancelClick(view: View) {
        restoreRootView()
    }

    /**
     * Returns the cached bar as is, so srcCode, dstCode and multiLines count only on the first
     * call after a dismiss.
     */
    fun inflateRootView(context: Context, srcCode:String?, dstCode:String, multiLines: Boolean): View {
        val currentView = rootView
        if (currentView != null) {
            return currentView
        }
        // Inflated without a parent; layout params are supplied when show() adds it.
        val newRootView = View.inflate(context, R.layout.ft_layout_language_changes, null)
        bindRootView(newRootView, srcCode, dstCode, multiLines)
        return newRootView
    }

    /**
     * Also accepts a view built elsewhere, which then becomes the cached bar; a null view is
     * ignored.
     */
    fun bindRootView(newRootView: View?, srcCode:String?, dstCode:String, multiLines: Boolean) {
        if (newRootView == null) {
            return
        }

        rootView = newRootView

        newRootView.findViewById<View>(R.id.ft_close_ic).setOnClickListener { view ->
            onCloseClick(newRootView, view)
        }

        newRootView.findViewById<View>(R.id.ft_action_ht).setOnClickListener { view ->
            onTranslateClick(newRootView, view)
        }

        val srcLang = newRootView.findViewById<TextView>(R.id.ft_src_language)
        // Null, empty or "auto" shows the auto label. Any other code shows its display name in the
        // default locale, e.g. "pt-BR" as "Portuguese (Brazil)" under an English locale.
        if (srcCode.isNullOrEmpty() || srcCode == "auto") {
            srcLang.setText(R.string.ft_auto_language)
        }
        else {
            srcLang.text = Locale.forLanguageTag(srcCode).displayName
        }
        // Stored raw, so "auto" is kept and goes through the matching when the bottom picker is
        // built.
        srcLanguageCode = srcCode

        val translatedLang = newRootView.findViewById<TextView>(R.id.ft_dst_language)
        translatedLang.text = Locale.forLanguageTag(dstCode).displayName
        dstLanguageCode = dstCode

        newRootView.findViewById<View>(R.id.ft_dst_language_click).setOnClickListener { view ->
            onDstLanguageClick(view)
        }

        // Only in multi-line mode does the source label get a click listener.
        if (multiLines) {
            newRootView.findViewById<View>(R.id.ft_src_language_click).setOnClickListener { view ->
                onSrcLanguageClick(multiLines, view)
            }
        }
    }

    /**
     * Returns early, leaving the bar visible, on a null context or an empty language list.
     */
    fun showFloatDialog(context: Context?) {
        if (context == null) {
            return
        }

        // Loaded here only to check for emptiness; getOrCreateFloatDialog loads the list again the
        // first time it builds the picker.
        val list = floatRepository.loadLanguages(LanguageRepository.floatLanguageCodes.value)
        if (list.isEmpty()) {
            return
        }

        val dialog = getOrCreateFloatDialog(context)
        // The bar is hidden before the picker shows; restoreRootView reverses both steps.
        rootView?.visibility = View.GONE
        dialog.visibility = View.VISIBLE

        val realContainer = container
        // Without a container, the picker becomes its own overlay window, added or relaid out by
        // addOrUpdateView.
        if (realContainer == null) {
            createOverlayLayoutParams().addOrUpdateView(dialog)
        }
        else {
            // Already in the container, so making it visible is enough; adding a view that has a
            // parent would throw.
            if (dialog.parent != null) {
                // showing
                return
            }
            // Same placement as the bar in show(): full width, wrapped height, bottom gravity and
            // the shared bottom margin.
            val containerLayout = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = realContainer.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            realContainer.addView(dialog, containerLayout)
        }
    }

    /**
     * Cached after the first build, so the adapter and preselected row are computed once and do
     * not follow later code changes until dismiss() drops the cache.
     */
    private fun getOrCreateFloatDialog(context: Context): View {
        val dialog = floatDialogView
        if (dialog != null) {
            return dialog
        }
        val newDialog = View.inflate(context, R.layout.ft_float_language_dialog, null)
        bindFloatDialog(newDialog)

        // The adapter is set only when the bar exists with a context; otherwise the list is left
        // without one.
        rootView?.context?.also { rootContext ->
            val list = floatRepository.loadLanguages(LanguageRepository.floatLanguageCodes.value)
            val listener = LanguageSelectedHandler(this)
            // Exact code match first, then match on the base language of region-tagged codes
            val lastSelectIndex = dstLanguageCode.let { code ->
                if (code.isNullOrEmpty() || list.isEmpty()) {
                    0
                }
                else {
                    // Case-insensitive match. For example, with dstLanguageCode "zh" and list
                    // codes ["en", "zh-CN"], the exact pass gives -1, the second pass skips "en"
                    // (it has no hyphen) and matches the "zh" base of "zh-CN", so the index is 1.
                    // With "zh-CN" against ["en", "zh"], both passes fail and the index is 0.
                    list.indexOfFirst {
                        code.equals(it.code, true)
                    }.let { index ->
                        if (index < 0) {
                            list.indexOfFirst {
                                it.code?.let { other ->
                                    if (other.contains("-").not()) {
                                        return@indexOfFirst false
                                    }
                                    code.equals(other.split("-")[0], true)
                                }?: false
                            }.let { otherIndex ->
                                if (otherIndex < 0) {
                                    0
                                }
                                else {
                                    otherIndex
                                }
                            }
                        }
                        else {
                            index
                        }
                    }
                }
            }
            val adapter = LanguageAdapter(list, listener, lastSelectIndex)
            // The layout manager uses the bar's context, not the context passed in.
            languageList?.layoutManager = LinearLayoutManager(rootContext)
            languageList?.adapter = adapter
        }
        return newDialog
    }

    /**
     * Keeps the picker and finds its list and cancel button; both pickers use the same layout and
     * ids.
     */
    private fun bindFloatDialog(newDialog: View?) {
        if (newDialog != null) {
            floatDialogView = newDialog

            languageList = newDialog.findViewById(R.id.ft_float_language_list)
            cancelButton = newDialog.findViewById(R.id.ft_float_cancel)
        }

        cancelButton?.setOnClickListener { view ->
            onCancelClick(view)
        }
    }

    /**
     * Same flow as showFloatDialog, for the bottom picker and its own language codes.
     */
    fun showBottomDialog(context: Context?) {
        if (context == null) {
            return
        }

        val list = bottomRepository.loadLanguages(LanguageRepository.bottomLanguageCodes.value)
        if (list.isEmpty()) {
            return
        }

        val dialog = getOrCreateBottomDialog(context)
        rootView?.visibility = View.GONE
        dialog.visibility = View.VISIBLE

        val realContainer = container
        if (realContainer == null) {
            createOverlayLayoutParams().addOrUpdateView(dialog)
        }
        else {
            if (dialog.parent != null) {
                // showing
                return
            }
            val containerLayout = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = realContainer.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            realContainer.addView(dialog, containerLayout)
        }
    }

    /**
     * Same caching and preselection as the float picker, but based on srcLanguageCode and with a
     * LanguageListListener.
     */
    private fun getOrCreateBottomDialog(context: Context): View {
        val dialog = bottomDialogView
        if (dialog != null) {
            return dialog
        }
        // Same layout as the float picker, so it gets the same placement and cancel wiring.
        val newDialog = View.inflate(context, R.layout.ft_float_language_dialog, null)
        bindBottomDialog(newDialog)

        rootView?.context?.also { rootContext ->
            val list = bottomRepository.loadLanguages(LanguageRepository.bottomLanguageCodes.value)
            val listener = LanguageListListener(this)
            // Exact code match first, then match on the base language of region-tagged codes
            val lastSelectIndex = srcLanguageCode.let { code ->
                if (code.isNullOrEmpty() || list.isEmpty()) {
                    0
                }
                else {
                    list.indexOfFirst {
                        code.equals(it.code, true)
                    }.let { index ->
                        if (index < 0) {
                            list.indexOfFirst {
                                it.code?.let { other ->
                                    if (other.contains("-").not()) {
                                        return@indexOfFirst false
                                    }
                                    code.equals(other.split("-")[0], true)
                                }?: false
                            }.let { otherIndex ->
                                if (otherIndex < 0) {
                                    0
                                }
                                else {
                                    otherIndex
                                }
                            }
                        }
                        else {
                            index
                        }
                    }
                }
            }
            val adapter = LanguageAdapter(list, listener, lastSelectIndex)
            bottomLanguageList?.layoutManager = LinearLayoutManager(rootContext)
            bottomLanguageList?.adapter = adapter
        }
        return newDialog
    }

    private fun bindBottomDialog(newDialog: View?) {
        if (newDialog != null) {
            bottomDialogView = newDialog

            bottomLanguageList = newDialog.findViewById(R.id.ft_float_language_list)
            bottomCancelButton = newDialog.findViewById(R.id.ft_float_cancel)
        }

        bottomCancelButton?.setOnClickListener { view ->
            onBottomCancelClick(view)
        }
    }

    /**
     * Each call replaces the callback and container. If the root is already attached, it is only
     * made visible again, and its container is kept for the pickers. With a null bottomContainer,
     * the root is built but not added anywhere here.
     */
    fun show(context: Context, bottomContainer: ViewGroup?, srcCode:String?, dstLanguageCode:String, callback: LanguageChangeListener?, multiLines: Boolean) {
        // Replaced on each call; passing null turns both pickers off.
        this.callback = callback
        Log.i("testJoe", "show, srcCode:$srcCode, dstCode:$dstLanguageCode")
        // Reset first, so when the bar is not reattached here the pickers use the WindowManager
        // path.
        container = null
        val root = inflateRootView(context, srcCode, dstLanguageCode, multiLines)
        // Already attached: the bar is only made visible again, and its parent is used as the
        // container.
        if (root.parent != null) {
            // showing
            root.visibility = View.VISIBLE
            // When the bar is the root of its own window, its parent is not a ViewGroup, so the
            // container stays null.
            container = root.parent as? ViewGroup
            return
        }
        // With a null bottomContainer, the bar is built and cached but not added anywhere here.
        bottomContainer?.also { realContainer ->
            val containerLayout = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
                bottomMargin = realContainer.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            container = realContainer
            realContainer.addView(root, containerLayout)
        }
    }

    /**
     * Updates nothing, not even the stored code, when the bar or its label is missing.
     */
    fun setDstLanguage(dstLanguageCode: String) {
        rootView?.findViewById<TextView>(R.id.ft_dst_language)?.also {
            it.text = Locale.forLanguageTag(dstLanguageCode).displayName
            this.dstLanguageCode = dstLanguageCode
        }
    }

    /**
     * Same label rules as bindRootView: null, empty or "auto" shows the auto label.
     */
    fun setSrcLanguage(srcCode: String?) {
        rootView?.findViewById<TextView>(R.id.ft_src_language)?.also {
            if (srcCode.isNullOrEmpty() || srcCode == "auto") {
                it.setText(R.string.ft_auto_language)
            }
            else {
                it.text = Locale.forLanguageTag(srcCode).displayName
            }
            srcLanguageCode = srcCode
        }
    }

    /**
     * The pickers are hidden but stay attached, so a later show only toggles visibility.
     */
    fun restoreRootView() {
        rootView?.visibility = View.VISIBLE
        floatDialogView?.visibility = View.GONE
        bottomDialogView?.visibility = View.GONE
    }

    /**
     * Every view is removed from its container, or else through the WindowManager. A failure is
     * logged and ignored so the rest of the teardown still runs.
     */
    fun dismiss() {
        // A bar in a view group is removed from it; otherwise it is removed as a window.
        rootView?.also {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared so the next show() inflates and binds a new bar with the codes passed then.
            rootView = null
        }

        floatDialogView?.also {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        bottomDialogView?.also {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Dropping the cached pickers makes the next open rebuild them and recompute the
        // preselected row.
        floatDialogView = null
        bottomDialogView = null
        callback = null
        container = null
    }

    companion object {
        /**
         * Built on first access under a lock, so concurrent first accesses share one instance.
         */
        private val sInstance: FloatingLanguageWindow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FloatingLanguageWindow()
        }
    }
}
