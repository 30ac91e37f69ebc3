// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): the served artifact's native
// code can't run on a JVM. It holds the bitmap for the tesseract-backed TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * Unlike ML Kit's InputImage, it has no width or height getters and no other factories.
 */
class InputImage private constructor(internal val bitmap: Bitmap, internal val rotationDegrees: Int) {
    companion object {
        /** [rotationDegrees]: clockwise turn that makes the image upright (0, 90, 180 or 270). */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270)) {
                "Invalid rotation. Only 0, 90, 180, 270 are supported currently."
            }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
