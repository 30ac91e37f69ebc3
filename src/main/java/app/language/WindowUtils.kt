/*
 * Builds WindowManager params for a bottom overlay window and uses them to add a view, or to relay
 * out one already attached. The language pickers use this path when there is no container view.
 */
package app.language

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.cylerex.overlay.lib.R

fun createOverlayLayoutParams(): WindowManager.LayoutParams {
    // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
    val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }
    else {
        WindowManager.LayoutParams.TYPE_PHONE
    }

    // Not focusable, so the window takes no key focus and touches outside it pass to the windows
    // behind.
    return WindowManager.LayoutParams(
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        // addOrUpdateView later sets the gravity to BOTTOM alone.
        gravity = Gravity.CENTER or Gravity.BOTTOM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Replaces the TRANSLUCENT format given to the constructor.
        format = PixelFormat.RGBA_8888
    }
}

/**
 * Changes the receiver in place; with bottom gravity, y lifts the window by the bottom margin.
 */
fun WindowManager.LayoutParams.addOrUpdateView(menuView: View) {
    apply {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        gravity = Gravity.BOTTOM
        x = 0
        y = menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    }

    val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        // Adds the view when detached and updates it otherwise; failures such as a denied overlay
        // permission are printed and ignored.
        if (menuView.isAttachedToWindow.not()) {
            windowManager.addView(menuView, this)
        }
        else {
            windowManager.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
