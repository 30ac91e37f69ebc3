/*
 * Parcelable OCR text line, described only by its corner points.
 */
package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Line(
    /** The corner points of this text line.  */
    var linePoint: List<Point>
): Parcelable
