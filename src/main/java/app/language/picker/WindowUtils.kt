/*
 * Builds overlay window parameters and attaches a view to the window manager as a full-width
 * bottom panel. createWindowLayoutParams picks the window type by API level; attachToWindow then
 * fixes the size and position and adds the view, or relays it out when it is already attached.
 */
package app.language.picker

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.cylerex.overlay.lib.R

/**
 * 核心适配逻辑：适配 Android O 之后的 TYPE_APPLICATION_OVERLAY
 */
fun createWindowLayoutParams(): WindowManager.LayoutParams {
    // 1. 确定窗口类型
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The overlay type needs the draw-over-other-apps permission; without it addView throws,
        // which attachToWindow catches.
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }

    // Not focusable, so key input and the soft keyboard stay with the window beneath.
    val layoutParams = WindowManager.LayoutParams(
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT// 背景透明
    )

    // 2. 设置重力
    layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

    // 3. 处理刘海屏 (Android P+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

    layoutParams.format = PixelFormat.RGBA_8888

    return layoutParams
}

/**
 * 挂载窗口
 */
fun WindowManager.LayoutParams.attachToWindow(menuView: View) {
    // This overrides the gravity set at creation, dropping the horizontal centering; the full
    // width makes that centering moot.
    with(this) {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        gravity = Gravity.BOTTOM
        x = 0
        // With bottom gravity, y moves the window up from the bottom edge by this margin.
        y = menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    }
    val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        // Adding an already attached view would throw, so an attached view only has its layout
        // updated.
        if (!menuView.isAttachedToWindow) {
            windowManager.addView(menuView, this)
        } else {
            windowManager.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
