// Stand-in for outside code that can't be had: the text recognition behind the maker's cloud SDK
// and behind ML Kit. It hands on to Debian's tesseract (`tesseract - stdout -l eng+spa tsv`).
package com.hiservice.textrecognize

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Shared tesseract runner: blocks of lines of words, with pixel boxes (right/bottom exclusive). */
object TesseractOcr {
    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        fun union(o: Box) = Box(minOf(left, o.left), minOf(top, o.top), maxOf(right, o.right), maxOf(bottom, o.bottom))
    }

    data class Word(val text: String, val box: Box, val conf: Float)

    data class Line(val words: List<Word>) {
        val text: String get() = words.joinToString(" ") { it.text }
        val box: Box get() = words.map { it.box }.reduce(Box::union)
    }

    data class Block(val lines: List<Line>) {
        val box: Box get() = lines.map { it.box }.reduce(Box::union)
        /** Lines joined with [separator]. */
        fun text(separator: String = " "): String = lines.joinToString(separator) { it.text }
    }

    private const val LANGUAGES = "eng+spa"
    private const val TIMEOUT_SECONDS = 60L

    /** Null when the bitmap can't be encoded or tesseract fails. */
    fun recognize(bitmap: Bitmap): List<Block>? {
        if (bitmap.isRecycled) return null
        val png = ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
            out.toByteArray()
        }
        return if (png.isEmpty()) null else recognizePng(png)
    }

    /** Runs tesseract on PNG (or any image format it reads) bytes; null when it fails. */
    fun recognizePng(png: ByteArray): List<Block>? {
        val tsv = try {
            val pb = ProcessBuilder("tesseract", "-", "stdout", "-l", LANGUAGES, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
            pb.environment()["OMP_THREAD_LIMIT"] = "1"
            val process = pb.start()
            val writer = thread(isDaemon = true) {
                runCatching { process.outputStream.use { it.write(png) } }
            }
            val out = process.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            writer.join()
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            if (process.exitValue() != 0) return null
            out
        } catch (e: Exception) {
            return null
        }
        return parseTsv(tsv)
    }

    /** Words (level 5, conf != -1) grouped by block_num, then by (par_num, line_num); empty blocks dropped. */
    fun parseTsv(tsv: String): List<Block> {
        val blocks = LinkedHashMap<Int, LinkedHashMap<Pair<Int, Int>, MutableList<Word>>>()
        for (row in tsv.lineSequence()) {
            val c = row.split('\t')
            if (c.size < 11 || c[0].trim() != "5") continue
            val n = c.take(10).map { it.trim().toIntOrNull() }
            if (n.any { it == null }) continue
            val conf = c[10].trim().toFloatOrNull() ?: continue
            val text = c.getOrElse(11) { "" }.trim()
            if (conf == -1f || text.isEmpty()) continue
            val (left, top, width, height) = listOf(n[6]!!, n[7]!!, n[8]!!, n[9]!!)
            blocks.getOrPut(n[2]!!) { LinkedHashMap() }
                .getOrPut(n[3]!! to n[4]!!) { ArrayList() }
                .add(Word(text, Box(left, top, left + width, top + height), conf))
        }
        return blocks.values.filter { it.isNotEmpty() }.map { lines -> Block(lines.values.map { Line(it) }) }
    }
}
