/*
 * Constraint layout that logs every dispatched key code and lets an optional OnKeyListener claim
 * the event. When the listener returns true, global translation is stopped and the event counts as
 * consumed.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.cylerex.open.global.GlobalTranslateApi

import app.log.LogConfig

class WrapConstraintLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onKeyCustomListener: View.OnKeyListener? = null

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        LogConfig.Logger.info("SkyCar", "dispatchKeyEvent:${event?.keyCode}")

        if (onKeyCustomListener != null) {
            // A null event reaches the listener with key code -1, so the listener must accept a
            // null event.
            if (onKeyCustomListener!!.onKey(this, event?.keyCode ?: -1, event)) {

                GlobalTranslateApi.stopGlobalTranslate(context)
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
