// Stand-in for ML Kit's Text result (com.google.mlkit.vision.text): the served artifact's native code
// can't run on a JVM. Filled from Debian's tesseract by TextRecognizer.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** [text] is the blocks' texts joined by newlines. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    /** [text] is the block's lines joined by newlines; [boundingBox] in the upright image's pixels. */
    class TextBlock(val text: String, val boundingBox: Rect?)
}
