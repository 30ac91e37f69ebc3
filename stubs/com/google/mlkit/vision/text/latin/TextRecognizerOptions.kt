// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit.vision.text.latin): the
// served artifact's native code can't run on a JVM. Recognition hands on to Debian's tesseract.
package com.google.mlkit.vision.text.latin

/**
 * Has no Builder or settings, unlike ML Kit's options.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
