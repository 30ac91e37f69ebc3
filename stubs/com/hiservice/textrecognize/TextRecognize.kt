// Stand-in for outside code that can't be had: the maker's cloud SDK (com.hiservice) text recognition.
// It hands on to Debian's tesseract through TesseractOcr and answers in the server's JSON form.
package com.hiservice.textrecognize

import android.graphics.Bitmap
import com.google.gson.Gson
import com.hiservice.core.HaveFun

/** Last value given to [setGoogleOcrEnable]; recognition here is tesseract either way. */
@Volatile
var googleOcrEnabled: Boolean = false
    private set

fun setGoogleOcrEnable(enable: Boolean) {
    googleOcrEnabled = enable
}

/**
 * Recognises the text of [bitmap] and answers JSON of the form
 * `{"code":200,"msg":"success","blocks":[{"text","rect","blockCorners","lines":[{"linePoint"}]}]}`,
 * or null when recognition fails. [type] and [language] ("" = auto) do not change the engine.
 */
@Suppress("UNUSED_PARAMETER")
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, type: Int, language: String): String? {
    val blocks = TesseractOcr.recognize(bitmap) ?: return null
    val json = blocks.map { block ->
        val b = block.box
        mapOf(
            "text" to block.text(" "),
            "rect" to mapOf("left" to b.left, "top" to b.top, "right" to b.right, "bottom" to b.bottom),
            "blockCorners" to corners(b),
            "lines" to block.lines.map { mapOf("linePoint" to corners(it.box)) },
        )
    }
    return Gson().toJson(mapOf("code" to 200, "msg" to "success", "blocks" to json))
}

/** Four corners, clockwise from the top-left. */
private fun corners(b: TesseractOcr.Box): List<Map<String, Int>> = listOf(
    mapOf("x" to b.left, "y" to b.top), mapOf("x" to b.right, "y" to b.top),
    mapOf("x" to b.right, "y" to b.bottom), mapOf("x" to b.left, "y" to b.bottom),
)
