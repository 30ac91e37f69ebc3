/*
 * Holds a language's display name and code, either possibly null.
 */
package app.language

data class LcLanguageBean(val name: String?,val code: String?)
