/*
 * Pairs a language code with an optional display name for the picker.
 */
package app.language.picker

data class LcLanguageBean(
    val name: String?,
    val code: String?  //请使用国际代码
)
