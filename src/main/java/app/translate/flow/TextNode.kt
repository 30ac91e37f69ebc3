/*
 * Holds one recognized or read text with its box and translation state. layoutBounds derives the
 * box in the results layout from boxRect and topOffset.
 */
package app.translate.flow

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so lists can travel as Intent extras.
 *
 * boxRect is where the text stands in the captured image (the screenshot, after any status-bar
 * crop, or the screen for accessibility nodes); topOffset is how far that image starts above the
 * results layout, which lies below the status bar.
 */
@Parcelize
data class TextNode(
    val originText: String,
    var translateResult: String?,
    var baseStatus: Int,
    val boxRect: Rect,
    var topOffset: Int = 0
) : Parcelable {
    /**
     * Returns a new Rect on each read, so callers may change it. For example, boxRect
     * (10,100,200,150) with topOffset 60 gives (10,40,200,90).
     */
    val layoutBounds: Rect get() = Rect(boxRect).apply { offset(0, -topOffset) }
    fun isTranslated() = baseStatus == 1

    fun updateTranslation(translation: String?) {
        translateResult = translation
        // A null or empty translation becomes -1, so isTranslated is false; any text becomes 1.
        baseStatus = if (translation.isNullOrEmpty()) -1 else 1
    }
}
