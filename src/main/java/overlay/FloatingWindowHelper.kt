/*
 * Helpers for a floating overlay window: they work out a default vertical position from the screen
 * height, store that position and a visibility flag in preferences, build WindowManager layout
 * params, log events through the Application and check whether the app's process is in the
 * foreground. getCenterPoint feeds resetPosition, which stores the point through savePosition.
 */
package overlay

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import app.animation.ScreenMetrics
import com.cylerex.inner.overlay.R
import com.cylerex.translate.kv.KeyValue
import com.zaz.translate.app.logEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * x is always 0 and y is (screenHeight - dp68 in pixels) / 2; for example, a height of 2000 with
 * an anchor of 176 gives y = 912.
 */
fun Context.getCenterPoint(): Point {
    val targetPoint = Point()
    var screenHeight = ScreenMetrics.getScreenHeight(this)
    // On API 30+ with gesture navigation, the height comes from getRealScreenHeight instead of
    // getScreenHeight.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ScreenMetrics.isGestureNavigation(this)) {
        screenHeight = ScreenMetrics.getRealScreenHeight(this)
    }
    val anchor = resources.getDimension(R.dimen.dp68).toInt()
    // vertically centre the floating view
    targetPoint.set(0, (screenHeight - anchor) / 2)
    return targetPoint
}

/**
 * Throws NullPointerException unconditionally, so a call never returns normally.
 */
fun fail() {
    throw NullPointerException()
}

fun Context.savePosition(x: Int, y: Int) {
    // When the device reports a monkey test run, nothing is written, so stress runs leave the
    // stored position unchanged.
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    // save the position
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_x", x)?.apply()
    // Each key uses its own editor and apply; if defaultSharedPrefer returns null, the write is
    // skipped without an error.
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_y", y)?.apply()
}

/**
 * Recomputes the centre point, stores it and returns the same point.
 */
fun Context.resetPosition(): Point {
    val target = getCenterPoint()
    savePosition(target.x, target.y)
    return target
}

fun setFloatingHidden() {
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    // Uses the same monkey guard as savePosition.
    KeyValue.defaultSharedPrefer()?.edit()?.putBoolean("floating_visible", false)?.apply()
}

/**
 * Uses the overlay type on API 26+ and TYPE_PHONE below it; the window takes no focus, and touches
 * outside it pass through.
 */
fun createLayoutParams(): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    return WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT).apply {
        // Top-start gravity makes x and y offsets from the top-left corner.
        gravity = Gravity.TOP or Gravity.START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ this replaces the SHORT_EDGES mode set just above.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        // Overrides the TRANSLUCENT format passed to the constructor.
        format = PixelFormat.RGBA_8888
    }
}

/**
 * Same as createLayoutParams, except the cutout mode stays SHORT_EDGES on every API from 28 up.
 */
fun createCompatLayoutParams(): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    return WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT).apply {
        gravity = Gravity.TOP or Gravity.START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        format = PixelFormat.RGBA_8888
    }
}

/**
 * Sends eventId with an empty parameter map; it does nothing when applicationContext is not an
 * Application.
 */
fun Context.logEvent(eventId: String) {
    val params = HashMap<String, Any>()
    val app = applicationContext as? Application
    if (app != null) {
        app.logEvent(applicationContext, eventId, params)
    }
}

/**
 * The process list is read on the caller's thread, then scanned on the IO dispatcher; a null list
 * returns false.
 */
suspend fun isAppForeground(context: Context): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processes = manager.runningAppProcesses
    return withContext(Dispatchers.IO) {
        var isFront = false
        processes?.forEach {
            // One matching process with foreground importance is enough to return true.
            if (it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isFront = true
            }
        }
        isFront
    }
}
