/*
 * Wraps each configured code in an LcLanguageBean with a null first argument, in file order. Each
 * call builds a new mutable list.
 */
package app.language.picker

/** The language bar's lists: targets for the primary picker, sources for the secondary one. */
class LanguageRepository {
    fun primaryLanguages() = ArrayList(LanguageCodes.targetLanguages().map { LcLanguageBean(null, it) })

    fun secondaryLanguages() = ArrayList(LanguageCodes.sourceLanguages().map { LcLanguageBean(null, it) })
}
