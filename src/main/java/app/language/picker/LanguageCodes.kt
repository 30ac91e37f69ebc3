/*
 * Loads the properties file once, on first use, and splits its "source" and "target" values into
 * code lists at commas.
 */
package app.language.picker

import java.util.Properties

/** The supported language codes, read from languages.properties beside this class. */
object LanguageCodes {
    private val codes: Properties by lazy {
        Properties().apply { LanguageCodes::class.java.getResourceAsStream("languages.properties")?.use { load(it) } }
    }

    /**
     * A missing file or key yields no codes. Blank pieces are dropped, so "en, ,fr" gives en and
     * fr.
     */
    private fun list(key: String) = codes.getProperty(key, "").split(',').filter { it.isNotBlank() }

    fun sourceLanguages(): List<String> = list("source")

    fun targetLanguages(): List<String> = list("target")
}
