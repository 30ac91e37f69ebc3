/*
 * Rounds a view's corners. The provider outlines the view at its current size, and outline()
 * installs the provider and turns clipping on; without clipping, only the shadow follows the
 * outline.
 */
package com.cylerex.overlay.lib.float_

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips a view to a rectangle with corners of the given radius. */
class MyViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}

fun MyViewOutlineProvider.outline(view: View) {
    view.outlineProvider = this
    view.clipToOutline = true
}
