// Stand-in for outside code that can't be had: a phone maker's (Transsion) bounce-effect library.
// It hands on to nothing: the effect is reported unsupported and setting it up does nothing.
package com.transsion.effectengine.bounceeffect

import android.view.View

object OverScrollDecorHelper {
    const val BOUNCEEFFECT_SUPPORT = false

    /** No effect here; [view] keeps its platform over-scroll. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun setUpOverScroll(view: View, orientation: Int) {
    }
}
