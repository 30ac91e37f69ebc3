/*
 * Turns a captured Image into a Bitmap, runs ML Kit Latin text recognition on it at the current
 * display rotation, and waits for the result. recognizeText closes the Image and the recognizer on
 * every path, so callers must not use the Image afterwards. findTextBlockAt then hit-tests a point
 * against the recognized blocks.
 */
package app.statusbar

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager
import app.log.LogConfig
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

fun Context.recognizeText(image: Image): Text {
    val bitmap = image.toBitmap()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val degreesByRotation: SparseIntArray = SparseIntArray().apply {
        append(Surface.ROTATION_0, 0)
        append(Surface.ROTATION_90, 90)
        append(Surface.ROTATION_180, 180)
        append(Surface.ROTATION_270, 270)
    }
    // Maps the Surface rotation constant to degrees, so ROTATION_90 becomes 90.
    val rotationDegrees: Int = degreesByRotation[windowManager.defaultDisplay.rotation]
    val inputImage = InputImage.fromBitmap(bitmap, rotationDegrees)
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val task = recognizer.process(inputImage)
    try {
        // Blocks the calling thread until recognition ends, and a failed task surfaces here as an
        // exception.
        val text: Text = Tasks.await(task)
        bitmap.recycle()
        return text
    } finally {
        // Also when the task fails or await refuses the main thread; the bitmap is then left to
        // the collector, as a task still running may read it.
        recognizer.close()
        image.close()
    }
}

fun Text.findTextBlockAt(x: Int, y: Int): Text.TextBlock? {
    // Walking the blocks in reverse means the last listed block wins when bounding boxes overlap,
    // and blocks without a box are skipped.
    for (block in textBlocks.asReversed()) {
        block.boundingBox?.let {
            if (it.contains(x, y)) {
                return block
            }
        }
    }
    return null
}

fun Image.toBitmap(): Bitmap {
    val planes: Array<Image.Plane> = this.planes
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // Rows may be padded, so the bitmap is widened to cover the whole row stride.
    val rowPadding = rowStride - pixelStride * this.width
    // For example, a width of 1080 with pixelStride 4 and rowStride 4352 leaves 32 padding bytes,
    // which adds 8 pixels for a width of 1088.
    val newWidth = this.width + rowPadding / pixelStride
    LogConfig.Logger.info("toBitmap: newWidth = $newWidth, width = ${this.width}, height = ${this.height}")
    val bitmap = Bitmap.createBitmap(newWidth, this.height, Bitmap.Config.ARGB_8888)
    // Copies the first plane byte for byte, so it expects 4-byte pixels matching ARGB_8888.
    bitmap.copyPixelsFromBuffer(buffer)
    return bitmap
}
