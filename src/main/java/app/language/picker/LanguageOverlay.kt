/*
 * Keeps a bar that shows the source and destination language names. Tapping either name swaps the
 * bar for a list picker whose current entry is already highlighted: the destination picker uses
 * the primary languages and the source picker the secondary ones. show() builds the bar once and
 * records the host and the parent group. Later pickers go into that same group at the bottom, or
 * into their own overlay window when no group is known. Each view is built at most once and reused
 * until dismiss() removes them all and clears the host and group. Each picker's cancel button
 * calls showMainView().
 */
package app.language.picker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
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
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.overlay.lib.R
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline
import com.transsion.effectengine.bounceeffect.OverScrollDecorHelper
import java.util.Locale

/**
 * 悬浮窗口
 */
class LanguageOverlay {

    /**
     * Repository for the destination picker, created on first use and kept for the life of this
     * object, which is itself a lazily created single instance.
     */
    val repository: LanguageRepository by lazy {
        LanguageRepository()
    }

    /**
     * The language bar, set from the first show() until dismiss(); while it is set, createMainView
     * returns it unchanged, so a later show() does not rebind its labels or listeners.
     */
    private var mainView: View? = null

    /** - 点击事件监听器 */
    internal var host: LanguageListener? = null
    /** - 目标语种选择浮窗 */
    private var floatView: View? = null
    /**
     * List inside the destination picker, found by bindFloatView; createFloatView gives it its
     * layout manager and adapter.
     */
    private var languageList: RecyclerView? = null

    /** - 目标语种 */
    private var dstLanguage: String? = null
    /**
     * Group that holds the bar; while null, the pickers are added as separate overlay windows
     * instead of child views.
     */
    private var container: ViewGroup? = null

    /**
     * 绑定视图
     */
    private fun bindViews(view: View?, srcLanguage: String?, dstLanguage: String, clickable: Boolean) {
        // A null view leaves every field untouched.
        if (view == null) return
        this.mainView = view
        // Closing only sends an app-local broadcast with a fixed action; no view is removed here.
        view.findViewById<View>(R.id.ft_close_ic).setOnClickListener {
            val context = view.context
            if (context != null) {
                LocalBroadcastManager.getInstance(context.applicationContext)
                    .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
            }
        }
        // Tries to start a fixed external app at a deep link; if the launch intent is null or
        // starting it throws, control falls through to the store page for the same package.
        view.findViewById<View>(R.id.ft_action_ht).setOnClickListener{
            val context = view.context
            if (context != null) {
                try {
                    // 尝试通过包名直接启动应用
                    val intent = context.packageManager.getLaunchIntentForPackage("com.zaz.translate")?.apply {
                        // 添加跳转数据
                        data = Uri.parse("hitranslate://com.zaz.translate/dictionary")
                    }

                    if (intent != null) {
                        context.startActivity(intent)
                        // Returning here skips the store fallback; only a failed or missing launch
                        // intent reaches it.
                        return@setOnClickListener
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // 保底方案：打开应用市场
                try {
                    val marketIntent = Intent()
                    marketIntent.setAction(Intent.ACTION_VIEW)
                    marketIntent.data = Uri.parse("market://details?id=com.zaz.translate")
                    context.startActivity(marketIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // 设置默认的源语种
        val tvSrcLanguage = view.findViewById<TextView>(R.id.ft_src_language)
        // Null, empty and the literal "auto" all show the auto-detect label; any other tag shows
        // its locale display name, e.g. "fr" gives "French" under an English default locale.
        if (TextUtils.isEmpty(srcLanguage)) {
            tvSrcLanguage.setText(R.string.ft_auto_language)
        } else if (srcLanguage != "auto") {
            tvSrcLanguage.setText(Locale.forLanguageTag(srcLanguage).displayName)
        } else {
            tvSrcLanguage.setText(R.string.ft_auto_language)
        }
        // This stored code is what the source picker later matches against to pick its highlighted
        // row.
        this.srcLanguage = srcLanguage

        // 设置默认的目标语种
        val tvDstLanguage = view.findViewById<TextView>(R.id.ft_dst_language)
        tvDstLanguage.text = Locale.forLanguageTag(dstLanguage).displayName
        this.dstLanguage = dstLanguage
        // The picker only opens while a host is set; show() sets it and dismiss() clears it.
        view.findViewById<View>(R.id.ft_dst_language_click).setOnClickListener{
            if (this.host == null) return@setOnClickListener
            showFloatView(it.context)
        }

        // When clickable is false the source label gets no listener, so the source picker cannot
        // be opened from the bar.
        if(clickable) {
            view.findViewById<View>(R.id.ft_src_language_click).setOnClickListener {
                if (this.host == null) return@setOnClickListener
                showSecondaryFloat(it.context)
            }
        }
    }

    /**
     * 这是显示悬出出的菜单
     */
    private fun showFloatView(context: Context?) {
        // With no context or an empty primary list nothing changes and the bar stays visible.
        if (context == null) return
        // 获取语言列表
        if (repository.primaryLanguages().isEmpty()) return
        // The picker is built once and reused; the bar is hidden while it is up.
        val floatView = createFloatView(context)
        mainView?.let {
            it.visibility = View.GONE
        }
        floatView.visibility = View.VISIBLE
        // With no group known, the picker goes into its own bottom overlay window, raised by the
        // same margin as the in-group layout.
        if (container == null) {
            createWindowLayoutParams().attachToWindow(floatView)
        } else {
            // When opened again the picker is already attached, so it is only made visible; adding
            // a view that already has a parent would throw.
            if (null != floatView.parent) return
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.BOTTOM
                it.bottomMargin = container!!.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            container?.addView(floatView, params)
        }
    }

    private fun createFloatView(context: Context): View {
        // Because the view is reused, its adapter and highlighted row are set only when it is
        // first created.
        if (null != this.floatView) return this.floatView!!

        val view = View.inflate(context, R.layout.ft_float_language_dialog, null).also {
            val topView = it.findViewById<View>(R.id.ft_language_list_bg_content)
            if (topView != null) {
                val radius = context.resources.getDimensionPixelOffset(R.dimen.ft_corner_radius_12).toFloat()
                MyViewOutlineProvider(radius).outline(topView)
            }
        }
        // bindFloatView returns Unit, so this block only scopes the setup, which runs after the
        // picker and list fields are stored.
        with(bindFloatView(view)) {
            // With no bar context there is nothing to build the layout manager from, so the list
            // is left without an adapter.
            if (null == mainView?.context) return@with
            // 获取语言列表
            val languages = repository.primaryLanguages()
            val clickListener = LanguageClickListener(this@LanguageOverlay)
            // Row to highlight: first an exact case-insensitive code match, then a match on the
            // part before the first dash, else 0. E.g. target "en" with codes ["fr","en-US"]: no
            // exact hit, then "en-US" gives prefix "en", so the row is 1.
            val position = run {
                if (dstLanguage.isNullOrEmpty() || languages.isEmpty()) {
                    // 如果获取不到当前目标语言，则选中语言列表第一个
                    return@run 0
                }
                // 高亮当前设置目标语言
                // 精确匹配
                languages.forEachIndexed { index, languageItem ->
                    if (dstLanguage.equals(languageItem.code, true)) {
                        return@run index
                    }
                }

                // 前缀匹配：取列表中语言代码横线前的部分与当前目标语言比较
                languages.forEachIndexed { index, languageItem ->
                    val code = languageItem.code
                    if (code != null && code.contains("-")) {
                        val prefix = code.split("-")[0]
                        if (dstLanguage.equals(prefix, true)) {
                            return@run index
                        }
                    }
                }
                return@run 0
            }
            val adapter = LanguageAdapter(languages, clickListener, position)
            languageList?.layoutManager = LinearLayoutManager(mainView!!.context)
            languageList?.adapter = adapter
            languageList?.let {
                Log.i("SkyTest", "OverScrollDecorHelper:" + OverScrollDecorHelper.BOUNCEEFFECT_SUPPORT)
                // Adds an over-scroll bounce effect to the list.
                OverScrollDecorHelper.setUpOverScroll(it, 0)
            }
        }
        return view
    }

    private fun bindFloatView(view: View?) {

        // Stores the picker and its list so showFloatView, showMainView and dismiss can reach
        // them.
        if (null == view) return
        this.floatView = view
        this.languageList = view.findViewById<RecyclerView?>(R.id.ft_float_language_list)
        // Cancel goes back to the bar; the picker stays attached but hidden, so the next open
        // reuses it.
        view.findViewById<TextView?>(R.id.ft_float_cancel)?.setOnClickListener {
            showMainView()
        }
    }

    /**
     * Hides both pickers whichever one is showing, so one method serves both cancel buttons.
     */
    fun showMainView() {
        mainView?.visibility = View.VISIBLE
        floatView?.visibility = View.GONE
        secondaryFloatView?.visibility = View.GONE
    }

    /**
     * Each view is removed from its container, or else from the WindowManager, separately, so one
     * failure does not stop the others; a failure is only logged.
     */
    fun dismiss() {
        mainView?.let {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Clearing this makes the next show() inflate and bind a fresh bar.
            mainView = null
        }
        floatView?.let {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        secondaryFloatView?.let {
            try {
                val windowManager = it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // With every view field and the group cleared, the next show() starts from newly inflated
        // views, and the null host blocks picker taps until show() supplies one.
        floatView = null
        secondaryFloatView = null
        host = null
        container = null
    }

    /**
     * An existing bar is returned as is, and the given languages and clickable flag are then
     * ignored.
     */
    private fun createMainView(activity: MultiTranslateActivity, srcLanguage: String?, dstLanguage: String, clickable: Boolean): View {
        if (mainView != null) return mainView!!
        val view = View.inflate(activity, R.layout.ft_layout_language_changes, null)
        bindViews(view, srcLanguage, dstLanguage, clickable)
        return view
    }

    /**
     * host may be null; the bar still appears, but its language taps then open nothing.
     */
    fun show(context: MultiTranslateActivity, container: FrameLayout?, srcLanguage: String?, dstLanguage: String, host: MultiTranslateActivity?, clickable: Boolean) {
        // 绑定监听器
        this.host = host
        Log.i("testSky", "show, srcCode:$srcLanguage, dstCode:$dstLanguage")
        // The container is reset on every call and set again to the one that holds the main view,
        // where the pickers opened afterwards go.
        this.container = null

        val view = createMainView(context, srcLanguage, dstLanguage, clickable)

        // An attached bar is only made visible, and its current parent becomes the group for the
        // pickers.
        if (view.parent != null) {
            view.visibility = View.VISIBLE
            this.container = view.parent as? ViewGroup
        } else {
            // A new bar with no group is not shown at all, and the group stays null.
            if (container == null) return
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.BOTTOM
                it.bottomMargin = container.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            this.container = container
            container.addView(view, params)
        }
    }

    /** - 源语种 */
    private var srcLanguage: String? = null
    /**
     * Applies the same label rules as bindViews and does nothing before a bar exists; a source
     * picker that is already built keeps the row it highlighted when first created.
     */
    fun setSrcLanguage(srcLanguage: String?) {
        mainView?.let {
            val tvSrcLanguage = it.findViewById<TextView>(R.id.ft_src_language) ?: return
            if (TextUtils.isEmpty(srcLanguage)) {
                tvSrcLanguage.setText(R.string.ft_auto_language)
            } else if (srcLanguage != "auto") {
                tvSrcLanguage.setText(Locale.forLanguageTag(srcLanguage).displayName)
            } else {
                tvSrcLanguage.setText(R.string.ft_auto_language)
            }
            this.srcLanguage = srcLanguage
        }
    }

    /**
     * Updates the label and the stored target only when the bar exists and holds the label view.
     */
    fun setDstLanguage(dstLanguageCode: String) {
        mainView?.let {
            it.findViewById<TextView>(R.id.ft_dst_language)?.run {
                text = Locale.forLanguageTag(dstLanguageCode).displayName
                dstLanguage = dstLanguageCode
            }
        }
    }

    /**
     * Separate repository for the source picker, also created on first use.
     */
    private val secondaryRepository: LanguageRepository by lazy {
        LanguageRepository()
    }
    /**
     * Works like showFloatView, but fills the picker from the secondary list and highlights the
     * row for srcLanguage.
     */
    private fun showSecondaryFloat(context: Context?) {
        if (context == null) return
        // 获取语言列表
        if (secondaryRepository.secondaryLanguages().isEmpty()) return
        val floatView = createSecondaryFloatView(context)
        mainView?.let {
            it.visibility = View.GONE
        }
        floatView.visibility = View.VISIBLE
        if (container == null) {
            createWindowLayoutParams().attachToWindow(floatView)
        } else {
            if (null != floatView.parent) return
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.BOTTOM
                it.bottomMargin = container!!.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            }
            container!!.addView(floatView, params)
        }
    }

    private fun createSecondaryFloatView(context: Context): View {
        if (null != this.secondaryFloatView) return this.secondaryFloatView!!

        val view = View.inflate(context, R.layout.ft_float_language_dialog, null).also {
            val topView = it.findViewById<View>(R.id.ft_language_list_bg_content)
            if (topView != null) {
                val radius = context.resources.getDimensionPixelOffset(R.dimen.ft_corner_radius_12).toFloat()
                MyViewOutlineProvider(radius).outline(topView)
            }
        }
        with(bindSecondaryView(view)) {
            if (null == mainView?.context) return@with
            // 获取语言列表
            val languages = secondaryRepository.secondaryLanguages()
            val clickListener = SecondaryLanguageClickListener(this@LanguageOverlay)
            // Uses the same matching as the destination picker, but against srcLanguage; a stored
            // "auto" is matched like any code, so it gives 0 unless the list has that code.
            val position = run {
                if (srcLanguage.isNullOrEmpty() || languages.isEmpty()) {
                    // 如果获取不到当前源语言，则选中语言列表第一个
                    return@run 0
                }
                // 高亮当前设置源语言
                // 精确匹配
                languages.forEachIndexed { index, languageItem ->
                    if (srcLanguage.equals(languageItem.code, true)) {
                        return@run index
                    }
                }

                // 前缀匹配：取列表中语言代码横线前的部分与当前源语言比较
                languages.forEachIndexed { index, languageItem ->
                    val code = languageItem.code
                    if (code != null && code.contains("-")) {
                        val prefix = code.split("-")[0]
                        if (srcLanguage.equals(prefix, true)) {
                            return@run index
                        }
                    }
                }
                return@run 0
            }
            val adapter = LanguageAdapter(languages, clickListener, position)
            secondaryLanguageList?.layoutManager = LinearLayoutManager(mainView!!.context)
            secondaryLanguageList?.adapter = adapter
            secondaryLanguageList?.let {
                Log.i("SkyTest", "OverScrollDecorHelper:" + OverScrollDecorHelper.BOUNCEEFFECT_SUPPORT)
                OverScrollDecorHelper.setUpOverScroll(it, 0)
            }
        }
        return view
    }
    /**
     * The source picker view and its list, set by bindSecondaryView; dismiss clears the view.
     */
    private var secondaryFloatView: View? = null
    private var secondaryLanguageList: RecyclerView? = null
    private fun bindSecondaryView(view: View) {
        this.secondaryFloatView = view
        this.secondaryLanguageList = view.findViewById<RecyclerView?>(R.id.ft_float_language_list)
        view.findViewById<TextView?>(R.id.ft_float_cancel)?.setOnClickListener {
            showMainView()
        }
    }

    companion object {
        /**
         * Single shared instance, created on first access; the default lazy mode synchronizes that
         * creation.
         */
        val instance: LanguageOverlay by lazy {
            LanguageOverlay()
        }
    }
}
