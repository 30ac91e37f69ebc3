package vision

import android.graphics.Bitmap
import android.media.Image
import com.google.mlkit.vision.text.Text
import app.log.LogConfig

/**
 * Find the TextBlock that includes the point (x, y).
 * @param x x-coordinate of the point.
 * @param y y-coordinate of the point.
 * @return The TextBlock whose bounds include the point (x, y), or null if no such block exists.
 */
fun Text.findTextBlockAt(x: Int, y: Int): Text.TextBlock? {
    // Iterate over the text blocks in reverse order, so the last matching block wins.
    val iterator = textBlocks.listIterator(textBlocks.size)
    while (iterator.hasPrevious()) {
        // Blocks without a bounding box never match. An empty block list returns null.
        val textBlock = iterator.previous()
        // Check if the point (x, y) is inside the bounds of the current text block.
        if (textBlock.boundingBox?.contains(x, y) == true) {
            return textBlock
        }
    }
    return null
}

/**
 * Convert this Image to a Bitmap.
 *
 * @return The Bitmap.
 */
fun Image.toBitmap(): Bitmap {
    // Obtain the image data buffer.
    val buffer = planes[0].buffer

    // The row width in pixels, including the row padding.
    val newWidth = width + (planes[0].rowStride - planes[0].pixelStride * width) / planes[0].pixelStride
    LogConfig.Logger.info("toBitmap: newWidth = $newWidth, width = $width, height = $height")
    // Create a new Bitmap and copy the image data into it.
    val bitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
    // Only plane 0 is read, so the image must hold 4-byte pixels in a single plane, matching
    // ARGB_8888.
    bitmap.copyPixelsFromBuffer(buffer)

    return bitmap
}
