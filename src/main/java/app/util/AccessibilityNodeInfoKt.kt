/*
 * Helpers that turn an accessibility node into strings: a debug summary and its visible label.
 */
package app.util

import android.graphics.Rect
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Fields are appended without separators, and null values appear as "null".
 */
fun AccessibilityNodeInfo.describe(rect: Rect?): String {
    return StringBuilder().apply {
        append(childCount)
        append(text)
        append(contentDescription)
        append(className)
        append(packageName)
        append(isVisibleToUser)
        append(isContentInvalid)
        append(viewIdResourceName)
        append(rect)
    }.toString()
}

fun AccessibilityNodeInfo.getTextOrDescription(): CharSequence {
    // Empty text falls back to the content description, and the result is empty when both are
    // null.
    val text = this.text ?: ""
    val cd = this.contentDescription ?: ""
    return (if (TextUtils.isEmpty(text)) cd else text)
}
