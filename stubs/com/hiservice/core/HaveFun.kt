// Stand-in for outside code that can't be had: the maker's cloud OCR and translation SDK
// (com.hiservice). This handle only carries the app's credentials; recognition hands on to Debian's
// tesseract (com.hiservice.textrecognize) and translation to Debian's apertium (com.hiservice.translate).
package com.hiservice.core

import android.content.Context

class HaveFun private constructor(
    /** Application context the SDK was started with. */
    val context: Context,
) {
    companion object {
        /** Returns null when the key or the secret is blank, as the SDK refuses to start without them. */
        @JvmStatic
        fun initialization(context: Context, key: String, secret: String): HaveFun? {
            if (key.isBlank() || secret.isBlank()) return null
            return HaveFun(context.applicationContext ?: context)
        }
    }
}
