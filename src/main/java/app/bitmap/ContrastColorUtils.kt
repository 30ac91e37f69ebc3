/*
 * Picks black or white text for legibility over a bitmap from the luminance of its palette's
 * dominant colour, falling back to grey when no dominant colour is found.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import kotlin.jvm.JvmStatic

object ContrastColorUtils {
    @JvmStatic
    fun contrastTextColor(bitmap: Bitmap): Int {
        val defColor = Color.GRAY
        val palette = Palette.from(bitmap)
        palette.clearFilters()
        val paletteColor = palette.generate().getDominantColor(defColor)
        val colorLuminance = ColorUtils.calculateLuminance(paletteColor)
        // Luminance runs from 0 to 1. A white background (1.0) gives black text, and the grey
        // fallback (about 0.25) gives white text.
        val textColor: Int = if (colorLuminance >= 0.5) {
            Color.BLACK
        } else {
            Color.WHITE
        }

        return textColor
    }
}
