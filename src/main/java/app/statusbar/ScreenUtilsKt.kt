/*
 * Wraps the commands sent to the media projection service and measures screen metrics. Starting,
 * snapshot and text-detection-stop requests go through startService with an action string, while
 * stopMediaProjection ends the service with stopService. The navigation bar height is chosen in
 * one of two ways: certain models check the gesture setting, and all other devices compare the
 * real display height with the usable height.
 */
package app.statusbar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import com.cylerex.inner.media.projection.MediaProjectionService

/**
 * Hands the capture grant to the service under the "result_code" and "data" extras, and setPackage
 * keeps the intent inside this app's package.
 */
fun Context.startMediaProjection(resultCode: Int, data: Intent?) {
    Intent(this, MediaProjectionService::class.java).apply {
        action = "action_start_media_projection"
        putExtra("data", data)
        putExtra("result_code", resultCode)
        setPackage(packageName)
    }.let { startService(it) }

}

/**
 * Unlike the other helpers, this stops the whole service instead of sending it an action.
 */
fun Context.stopMediaProjection() {
    stopService(Intent(this, MediaProjectionService::class.java))
}

fun Context.requestCaptureSnapshot() {
    Intent(this, MediaProjectionService::class.java).let {
        it.action = "action_capture_snapshot"
        it.setPackage(packageName)
        startService(it)
    }
}

fun stopTextDetection(context: Context) {
    Intent(context, MediaProjectionService::class.java).apply {
        action = "action_detect_text_stop"
    }.let {
        context.startService(it)
    }
}


@SuppressLint("DiscouragedApi")
fun Context.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getDimension returns float pixels and toInt truncates them, so 72.75 becomes 72.
    return resources.getDimension(resourceId).toInt()
}

fun Activity.getNavigationBarHeight(): Int {
    // The match is case-sensitive, so a model string containing "ad8" does not count.
    val isGestureModel = Build.MODEL.contains("AD8", false)
            || Build.MODEL.contains("AD9", false)
    if (isGestureModel) {
        // Navigation mode 2 means full gesture navigation without a bar.
        val isFullGesture = Settings.Secure.getInt(contentResolver, "navigation_mode", 0) == 2
        if (isFullGesture) {
            return 0
        }
        // For these models, when gestures are not full, the bar height is returned without the
        // hasNavBar check.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }
    return if (hasNavBar(this)) {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        resources.getDimensionPixelSize(resourceId)
    } else 0
}

// A navigation bar is shown when the usable height differs from the real display height.
private fun hasNavBar(activity: Activity): Boolean {
    val defaultDisplay = activity.windowManager.defaultDisplay
    val size = Point()
    val realSize = Point()
    defaultDisplay.getSize(size)
    defaultDisplay.getRealSize(realSize)
    // For example, a real height of 2400 with a usable height of 2274 gives true.
    return realSize.y != size.y
}

fun Activity.getScreenHeight(): Int {
    // Both branches measure the full window or display, including the system bars.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.bounds.height()
    } else {
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        defaultDisplay.getRealSize(point)
        point.y
    }
}
