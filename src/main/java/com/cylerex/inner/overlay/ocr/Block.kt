/*
 * Parcelable OCR text block holding its recognized text, bounding rectangle, detected corner
 * points and lines.
 */
package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Block(
    val text: String,
    val rect: SerializableRect,
    var blockCorners: List<Point>,// 检测到的文本块的角点
    var lines: List<Line>
) : Parcelable
