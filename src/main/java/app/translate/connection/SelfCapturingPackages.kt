/*
 * A fixed one-entry set. The projection-readiness check treats a referrer listed here as ready.
 */
package app.translate.connection

/** Packages that capture the screen by themselves, so they need no media projection. */
object SelfCapturingPackages {
    val excludedPackages = setOf("com.transsion.smartpanel")
}
