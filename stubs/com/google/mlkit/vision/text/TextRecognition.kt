// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text): the served artifact's native
// code can't run on a JVM. Recognition hands on to Debian's tesseract (com.hiservice.textrecognize.TesseractOcr).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.hiservice.textrecognize.TesseractOcr
import java.io.Closeable
import java.io.IOException

object TextRecognition {
    /**
     * The options are ignored: every client is the same tesseract-backed recognizer, while ML
     * Kit's getClient builds one for the options' script.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    /** Recognises in the background; the task fails with IOException when tesseract fails. */
    fun process(image: InputImage): Task<Text> = Task.call {
        val upright = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        val blocks = TesseractOcr.recognize(upright) ?: throw IOException("text recognition failed")
        val textBlocks = blocks.map { block ->
            val b = block.box
            Text.TextBlock(block.text("\n"), Rect(b.left, b.top, b.right, b.bottom))
        }
        Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    /** Each process call runs tesseract on its own, so nothing is held between calls. */
    override fun close() {}
}
