/*
 * Captures the screen, preferring the smart-panel capture, which is returned unchanged. Otherwise
 * it captures at full screen size through the surface-display path on Android 10 and later, or the
 * older path below that.
 */
package app.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import app.animation.ScreenMetrics
import app.bitmap.ScreenshotUtils

object ScreenshotCapture {

    fun captureScreenshot(context: Context): Bitmap? {
        var bitmap = ScreenshotUtils.captureSmartPanel(context)
        if (bitmap != null) {
            return bitmap
        }
        val screenWidth = ScreenMetrics.screenWidth(context)
        val screenHeight = ScreenMetrics.screenHeight(context)
        bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ScreenshotUtils.captureSurfaceDisplay(screenWidth, screenHeight)
        } else {
            ScreenshotUtils.captureScreenshot(screenWidth, screenHeight)
        }

        if (bitmap == null) {
            return null
        }
        // Only the fallback captures are marked opaque.
        bitmap.setHasAlpha(false)
        return bitmap
    }
}
