/*
 * Draws OCR test frames: a white 1080x2400 bitmap with 60 px black lines.
 */
package testutil

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** A screen-sized bitmap with black text lines on white, which tesseract reads. */
object TextBitmaps {
    fun draw(vararg lines: String): Bitmap {
        val bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = 60f
            isAntiAlias = true
        }
        // Baselines run 300, 450, 600 at x 60, so 15 lines reach the bottom edge.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 300f + i * 150f, paint) }
        return bitmap
    }
}
