/*
 * Full-screen overlay view that keeps its window sized to the display and repositions its floating
 * menu child. While the view is attached to a window, it listens for configuration-change
 * broadcasts. Each broadcast recomputes the window's width and height from DisplayUtil and applies
 * them through WindowManager.updateViewLayout. It then places the R.id.floating_menu child based
 * on the resulting size. Registration in onAttachedToWindow and removal in onDetachedFromWindow
 * bracket the receiver's lifetime.
 */
package com.cylerex.inner.overlay.view.menu

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.cylerex.inner.overlay.R

import util.DisplayUtil

class MenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        System.out.println("MenuView#onConfigurationChanged")
    }

    /**
     * Kept as one field so that the same instance given to registerReceiver can later be given to
     * unregisterReceiver.
     */
    private val configChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    val currentRotation = cachedRotation
                    val floatingMenuView = findViewById<View>(R.id.floating_menu)
                    // Null unless the view was added to a window with WindowManager.LayoutParams;
                    // in that case the whole update is skipped.
                    val layoutParams = layoutParams as? WindowManager.LayoutParams
                    if (layoutParams != null) {

                        val width = DisplayUtil.getScreenWidth(this@MenuView.context)
                        val height = DisplayUtil.getScreenHeight(this@MenuView.context)
                        val landscape = DisplayUtil.isLandscape(this@MenuView.context)
                        layoutParams.width = width
                        layoutParams.height = height
                        // From API 30 onward in landscape, the two screen values are applied the
                        // other way round, so the window width takes the height reading.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (landscape) {
                                layoutParams.width = height
                                layoutParams.height = width
                            }
                        }


                        // A failed update is only printed; the menu is still repositioned from the
                        // params already modified above.
                        try {
                            val windowManager =
                                this@MenuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            windowManager.updateViewLayout(this@MenuView, layoutParams)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // center the menu horizontally and place it at a third of the height
                        val menuViewWidth = resources.getDimension(R.dimen.dp276).toInt()
                        // Example: a width of 1080 and a 276dp menu resolving to 828 px give x =
                        // 126, and a height of 2400 gives y = (2400 - 828) / 3 = 524. The menu
                        // width is subtracted on both axes.
                        val x = (layoutParams.width - menuViewWidth) / 2f
                        val y = (layoutParams.height - menuViewWidth) / 3f
                        floatingMenuView.x = x
                        floatingMenuView.y = y

                    }


                }
                else -> {}
            }
        }
    }

    companion object {
        private var cachedRotation: Int = 0
    }

    var setOnBackClickListener: (() -> Boolean)? = null

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        context.registerReceiver(configChangeReceiver, intentFilter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(configChangeReceiver)
    }
}
