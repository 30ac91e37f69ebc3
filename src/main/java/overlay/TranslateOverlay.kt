/*
 * Shows and hides a full-screen loading overlay with a repeating vertical sweep. The overlay is
 * one lazily inflated view shared by showOverlay and hideOverlay, along with its running animator.
 * showOverlay attaches the view, starts the sweep and installs a back-key handler. hideOverlay
 * clears the tag, cancels the animator and detaches the view, and it can be called safely whether
 * or not the overlay is showing. createInterpolator picks the sweep's easing, and showNetworkToast
 * reports connectivity.
 */
package overlay

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.translate.language.R.style

/**
 * Holds a View in a top-level property, so it outlives any one Context.
 */
@SuppressLint("StaticFieldLeak")
private var cacheLoadView: View? = null

/** The running sweep of the shown overlay; hideOverlay cancels it. */
private var cacheLoadAnimator: Animator? = null

/**
 * Inflates the view only once, themed through the wrapper and with no parent. Later calls return
 * the same instance whatever Context receives the call.
 */
private fun Context.getCacheLoadView(): View {
    if (cacheLoadView == null) {
        val contextThemeWrapper: Context =
            ContextThemeWrapper(this, style.Theme_MaterialComponents)
        cacheLoadView =
            LayoutInflater.from(contextThemeWrapper).inflate(R.layout.gt_mp_layout_loading, null)
    }
    return cacheLoadView!!
}

fun Context.showOverlay() {
    val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY.
    val layoutType: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val params = WindowManager.LayoutParams(
        layoutType,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT
    )
    params.x = 0
    params.y = 0
    try {
        // If the view already has a parent, it is not added again and no second animator starts. A
        // repeated call only reinstalls the key listener.
        if (getCacheLoadView().parent == null) {
            manager.addView(getCacheLoadView(), params)
            val view = getCacheLoadView().findViewById<View>(R.id.mp_animation_view)

            val screenHeight = applicationContext.resources.displayMetrics.heightPixels.toFloat()
            // Moves the view from 400 px above its place down to the screen height. On a 2000 px
            // screen it travels -400 to 2000 in 2000 ms, then restarts.
            val loadingAnimator = ObjectAnimator.ofFloat(view, "translationY", -400f, screenHeight)
            cacheLoadAnimator = loadingAnimator

            loadingAnimator.apply {
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                duration = 2000
                interpolator = createInterpolator()
                start()
                // The listener is added after start(), but the first repeat comes only after a
                // full 2000 ms cycle.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                        // A non-null tag here closes the overlay at the end of the current sweep.
                        // hideOverlay resets the tag to null.
                        if (getCacheLoadView().getTag(R.id.mp_animation_view) != null) {
                            hideOverlay()
                        }
                    }
                })
            }
        }
        if (getCacheLoadView() is WrapConstraintLayout) {
            (getCacheLoadView() as WrapConstraintLayout).onKeyCustomListener =
                object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            v?.context?.run {
                                // If stopGlobalTranslate returns false, the overlay is hidden
                                // here. If it returns true, this path leaves the overlay up.
                                if (!GlobalTranslateApi.stopGlobalTranslate(this)) {
                                    this@showOverlay.hideOverlay()
                                }
                            } ?: hideOverlay()
                            // Returning true consumes the back key, so it does not also reach
                            // whatever is behind the overlay.
                            return true
                        }
                        return false
                    }
                }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure while adding the view or wiring it up rolls back through hideOverlay.
        hideOverlay()
    }

}

fun createInterpolator(): TimeInterpolator {
    // Kotlin's % keeps the sign of its left operand. A type of 10 gives 2 (Accelerate), while -3
    // stays -3 and falls through to Linear.
    val type = GlobalTranslateApi.animationType % 8
    val interpolator: TimeInterpolator =
        when (type) {
            0 -> LinearInterpolator()
            1 -> AccelerateDecelerateInterpolator()
            2 -> AccelerateInterpolator()
            3 -> AnticipateInterpolator()
            4 -> AnticipateOvershootInterpolator()
            5 -> BounceInterpolator()
            6 -> DecelerateInterpolator()
            7 -> OvershootInterpolator()
            else -> LinearInterpolator()
        }

    return interpolator
}

fun Context.showNetworkToast() {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = connectivityManager.activeNetworkInfo
    // If a connected network exists, the message is a general network error; otherwise the message
    // says the network is unavailable.
    if (info != null && info.isAvailable && info.isConnected) {
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show()
    }
}

fun Context.hideOverlay() {
    try {
        // The tag is cleared before cancelling, so a later show starts without a pending close
        // request.
        getCacheLoadView().setTag(R.id.mp_animation_view, null)
        cacheLoadAnimator?.cancel()
        cacheLoadAnimator = null
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The parent check lets hideOverlay run when the overlay is not attached.
        if (getCacheLoadView().parent != null) {
            manager.removeViewImmediate(getCacheLoadView())
        }
        if (getCacheLoadView() is WrapConstraintLayout) {
            (getCacheLoadView() as WrapConstraintLayout).onKeyCustomListener = null
        }
    } catch (e: Exception) {
        // Failures are only printed; the caller still continues.
        e.printStackTrace()
    }
}
