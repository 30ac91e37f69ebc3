/*
 * Frame layout that hands Back key events to an optional callback, whose Boolean becomes the
 * dispatch result. Without a callback, or for any other key, normal dispatch runs.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class BaseOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    var setOnBackClickListener: (() -> Boolean)? = null

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key code is checked, so the callback runs for both the down and the up
            // event of one press.
            setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
        } else super.dispatchKeyEvent(event)
    }

}
