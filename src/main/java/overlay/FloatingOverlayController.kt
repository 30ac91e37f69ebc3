/*
 * Manages one floating overlay view that is inflated once and kept for the application's lifetime.
 * The companion lazily builds the view, its two image views, the window manager, the controller
 * and the highlighter, all from mApplication. The instance adds that view to the window manager
 * and reacts to EventBus Message codes by changing the handle's image, alpha and visibility,
 * starting or stopping the controller, highlighting, or removing the view. Several codes end by
 * sending further codes through FloatingEvent, either directly or via delayed runnables posted on
 * the handle view.
 */
package overlay

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import binding.FloatingBinding
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.translate.language.R as LanguageR
import event.FloatingEvent
import app.animation.FloatingController
import floating.FloatingTimeout
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import statusbar.stopTextDetection

class FloatingOverlayController {
    companion object {
        /**
         * Every lazy value below reads this, so it must be assigned before the first access to any
         * of them; otherwise a lateinit access exception is thrown.
         */
        lateinit var mApplication: Application

        /**
         * Wraps the application context in a MaterialComponents theme before inflating, so the
         * layout resolves its styles against that theme.
         */
        private val floatingBindingLazy = lazy {
            val ctw = ContextThemeWrapper(mApplication, LanguageR.style.Theme_MaterialComponents)
            FloatingBinding.inflate(LayoutInflater.from(ctw))
        }

        /**
         * The binding root is the single container that addViewAsync adds and code 170 removes, so
         * the same view object is reused across every show and hide.
         */
        private val containerLazy = lazy { floatingBinding.root }

        private val handleViewLazy = lazy {
            floatingContainer.findViewById<ImageView>(R.id.floating_handle)
        }

        private val iconViewLazy = lazy {
            floatingContainer.findViewById<ImageView>(R.id.floating)
        }

        private val windowManagerLazy = lazy {
            mApplication.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }

        // Created but never read
        private val windowHelperLazy = lazy { FloatingWindowHelper.prepare() }

        @SuppressLint("StaticFieldLeak")
        private val controllerLazy = lazy {
            FloatingController(mApplication)
        }

        @SuppressLint("StaticFieldLeak")
        private val highlighterLazy = lazy {
            Highlighter(mApplication)
        }

        @JvmStatic
        val nodeSet: Set<AccessibilityNodeInfo> by lazy {
            Collections.synchronizedSet(LinkedHashSet<AccessibilityNodeInfo>())
        }

        private val mainScope by lazy { MainScope() }

        val floatingContainer: FloatingContainer
            get() = containerLazy.value
        val floatingBinding: FloatingBinding
            get() = floatingBindingLazy.value
        val windowManager: WindowManager
            get() = windowManagerLazy.value
        val handleView: ImageView
            get() = handleViewLazy.value
        val highlighter: Highlighter
            @JvmName("getHighlighter")
            get() = highlighterLazy.value
        val controller: FloatingController
            get() = controllerLazy.value

        /**
         * True only while the window manager holds the container, because adding it gives it a
         * parent and removing it clears that parent.
         */
        val isShow: Boolean
            get() = floatingContainer.parent != null

        @JvmStatic
        fun checkTimeout() {
            FloatingEvent.reset()
            if (FloatingEvent.state.window.target.value != null) {
                return
            }
            FloatingTimeout.handle(mApplication)
        }
    }

    private val createLayoutParams: () -> WindowManager.LayoutParams = {
        FloatingWindowHelper.createLayoutParams(mApplication)
    }

    /**
     * Add view according to new layoutParams.
     * Here, we call addView on UI thread.
     * LayoutParams calculating operation does not need be call on main thread, so it runs on the single scheduler.
     */
    @Synchronized
    fun addViewAsync() {
        // Layout params are computed on the single scheduler and added on the main thread.
        // @Synchronized covers only the subscription, so two quick calls can both compute params.
        // The isShow check in addView then runs on the main thread in turn, and only the first
        // call adds the view.
        Flowable.fromCallable(createLayoutParams)
                .subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(addView, Throwable::printStackTrace)
    }

    /**
     * Any exception from the window manager is printed and not rethrown.
     */
    private val addView: (WindowManager.LayoutParams) -> Unit = { params ->
        if (!isShow) {
            try {
                windowManager.addView(floatingContainer, params)
                // Not shown first time, scale animate
                val scaleX = ObjectAnimator.ofFloat(floatingContainer, "scaleX", 0F, 1F)
                val scaleY = ObjectAnimator.ofFloat(floatingContainer, "scaleY", 0F, 1F)
                val scaleAnim = AnimatorSet().apply {
                    duration = 200
                    playTogether(scaleX, scaleY)
                }
                scaleAnim.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val resetToLightState: Runnable = Runnable {
        FloatingEvent.reset()
        // Sends 110, which restores the light handle image and layout, only when FloatingEvent has
        // no current state after the reset.
        if (FloatingEvent.state.current.value == null) {
            FloatingEvent.send(110)
        }
    }

    private val scheduleDelayedRequest: Runnable = Runnable {
        FloatingEvent.send(100)
    }

    fun fadeAndShow() {
        // Dims the handle, makes sure the view is added, then sends 100 after 3000 ms, which runs
        // the timeout handling.
        handleView.alpha = 0.5F
        // Ensure add view
        if (!isShow) {
            addViewAsync()
        }
        handleView.postDelayed(scheduleDelayedRequest, 3000L)
    }

    // Events
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    internal fun onNext(message: Message) {
        // Codes arrive on the main thread, so every view change below happens there.
        when (message.what) {
            100 -> FloatingTimeout.handle(mApplication)

            110 -> {
                handleView.setImageResource(R.drawable.float_state_static_light)
                handleView.scaleType = ImageView.ScaleType.CENTER
                // Params are recomputed here on the main thread and applied only if the view is
                // attached.
                val params = FloatingWindowHelper.createLayoutParams(mApplication)
                if (isShow) {
                    // Restore LayoutParams
                    windowManager.updateViewLayout(floatingContainer, params)
                }
            }

            120 -> fadeAndShow()

            121 -> handleView.alpha = 1.0F

            130 -> {
                // Codes 130 and 131 swap which image view is visible; 131 also stops text
                // detection.
                iconViewLazy.value.visibility = View.VISIBLE
                iconViewLazy.value.setImageResource(R.drawable.float_state_working_detecting)
                handleView.visibility = View.INVISIBLE
            }

            131 -> {
                iconViewLazy.value.visibility = View.INVISIBLE
                handleView.visibility = View.VISIBLE
                stopTextDetection(mApplication)
            }

            140 -> handleView.setImageResource(
                R.drawable.float_state_working_find_location)

            // Start and stop run as coroutines in mainScope on the main dispatcher; the returned
            // Job is discarded.
            150 -> mainScope.launch(Dispatchers.Main) {
                controller.start(mApplication)
            }.let { Unit }

            151 -> mainScope.launch(Dispatchers.Main) {
                controller.stop()
            }.let { Unit }

            160 -> {
                handleView.setImageResource(R.drawable.float_state_highlight)
                // The handle is dimmed while highlighting; code 161 restores full alpha.
                handleView.alpha = 0.3F
                highlighter.show()
            }

            161 -> {
                handleView.alpha = 1.0F
                // 发送浮窗退出广播
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mApplication)
                    .sendBroadcast(android.content.Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
            }

            170 -> {
                // With no window target the view is removed at once. With a target it is scaled to
                // 0 over 200 ms, and anything after that is left to AnimatorEndListener.
                synchronized(this) {
                    if (FloatingEvent.state.window.target.value == null) {
                        if (floatingContainer.isAttachedToWindow) {
                            // Remove the floating view
                            windowManager.removeView(floatingContainer)
                        }
                    } else if (floatingContainer.isAttachedToWindow) {
                        // Make the floating view scale out
                        val alpha = floatingContainer.alpha
                        val scaleX = ObjectAnimator.ofFloat(floatingContainer, "scaleX", alpha, 0F)
                        val scaleY = ObjectAnimator.ofFloat(floatingContainer, "scaleY", alpha, 0F)
                        val scaleAnim = AnimatorSet().apply {
                            duration = 200
                            playTogether(scaleX, scaleY)
                            addListener(AnimatorEndListener())
                        }
                        scaleAnim.start()
                    }
                }
                // Runs in every case of code 170, whether or not the view was attached.
                FloatingWindowHelper.release(mApplication)
            }

            180 -> showClipboardState()
        }
    }

    /**
     * 显示剪贴板状态
     */
    fun showClipboardState() {
        handleView.setImageResource(R.drawable.float_state_static_clipboard)
        // For example, code 180 shows the clipboard image. Five seconds later resetToLightState
        // runs, and if no state is current it sends 110, which restores the light image.
        handleView.postDelayed(resetToLightState, 5000L)
    }
}
