// Stand-in for outside code that can't be had: the maker's cloud SDK (com.hiservice) translation.
// It hands on to Debian's apertium for the installed pairs (apertium-eng-spa: en<->es); any other
// pair fails as the server would for an unsupported one.
package com.hiservice.translate

import com.hiservice.core.HaveFun
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TranslateTexts(val from: String, val to: String, val texts: Array<String>)

class MultiTranslateResult(
    val isSuccess: Boolean,
    val code: Int,
    val msg: String,
    val result: TranslateTexts?,
)

/** Translates [texts] in order; [from] "" (or "auto") picks the one installed pair into [to]. */
@Suppress("UnusedReceiverParameter")
fun HaveFun.multiTranslate(from: String, to: String, texts: Array<String>): MultiTranslateResult? {
    fun fail(code: Int, msg: String) = MultiTranslateResult(false, code, msg, null)
    val dst = Apertium.code(to) ?: return fail(400, "unsupported target language: $to")
    val modes = Apertium.modes
    val src = if (from.isBlank() || from == "auto") {
        modes.filter { it.second == dst }.singleOrNull()?.first
            ?: return fail(400, "cannot detect the source language for $to")
    } else {
        Apertium.code(from) ?: return fail(400, "unsupported source language: $from")
    }
    if (src == dst) return fail(400, "source and target language are the same")
    if ((src to dst) !in modes) return fail(400, "unsupported language pair: $from-$to")
    val out = Apertium.translate("$src-$dst", texts) ?: return fail(500, "translation failed")
    return MultiTranslateResult(true, 200, "success", TranslateTexts(from, to, out))
}

internal object Apertium {
    private val iso = mapOf(
        "en" to "eng", "es" to "spa", "fr" to "fra", "pt" to "por", "ca" to "cat",
        "it" to "ita", "gl" to "glg", "ro" to "ron", "oc" to "oci", "eo" to "epo",
    )

    /** ISO 639-1 ("en", "es-ES", "en_US") to apertium's three letters; null when unknown. */
    fun code(language: String): String? {
        val base = language.trim().lowercase().substringBefore('-').substringBefore('_')
        return iso[base] ?: base.takeIf { it.length == 3 && it.all(Char::isLetter) }
    }

    /** Installed (source, target) modes, from `apertium -l`; empty when apertium is missing. */
    val modes: Set<Pair<String, String>> by lazy {
        val out = run(listOf("apertium", "-l"), "") ?: return@lazy emptySet()
        out.lines().map { it.trim() }.filter { '-' in it && ' ' !in it }
            .map { it.substringBefore('-') to it.substringAfter('-') }.toSet()
    }

    /** One call with the texts apart by blank lines; one call a text when the counts differ. */
    fun translate(mode: String, texts: Array<String>): Array<String>? {
        val clean = texts.map { it.replace("\r", "").replace(Regex("\n\\s*\n\\s*"), "\n").trim() }
        val todo = clean.withIndex().filter { it.value.isNotEmpty() }
        val result = Array(texts.size) { "" }
        if (todo.isEmpty()) return result
        val joined = run(listOf("apertium", "-u", mode), todo.joinToString("\n\n", postfix = "\n") { it.value })
            ?: return null
        val parts = joined.trim().split(Regex("\n[ \t]*\n\\s*"))
        if (parts.size == todo.size) {
            todo.forEachIndexed { i, t -> result[t.index] = parts[i].trim() }
        } else {
            for (t in todo) result[t.index] = run(listOf("apertium", "-u", mode), t.value + "\n")?.trim() ?: return null
        }
        return result
    }

    private fun run(command: List<String>, input: String): String? = try {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val writer = thread(isDaemon = true) {
            runCatching { process.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) } }
        }
        val out = process.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        writer.join()
        when {
            !process.waitFor(60, TimeUnit.SECONDS) -> { process.destroyForcibly(); null }
            process.exitValue() != 0 -> null
            else -> out
        }
    } catch (e: Exception) {
        null
    }
}
