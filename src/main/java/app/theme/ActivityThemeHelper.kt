/*
 * Gives translation code named entry points for the overlay and capture extension functions, each
 * a direct call on the given Context.
 */
package app.theme

import android.content.Context
import app.statusbar.requestCaptureSnapshot
import overlay.hideOverlay
import overlay.showNetworkToast
import overlay.showOverlay

/**
 * Drives the loading overlay of overlay/TranslateOverlay.kt around a translation: shown while a
 * screen is read, dismissed when the results open or translation stops, and closed with a toast
 * when nothing could be read.
 */
object ActivityThemeHelper {

    fun showTranslateOverlay(context: Context) {
        context.showOverlay()
    }

    fun dismissOverlay(context: Context) {
        context.hideOverlay()
    }

    /** Ends a translation that gave no result, unless the translator was destroyed meanwhile. */
    fun restoreTranslateOverlay(context: Context, isDestroyed: Boolean) {
        // When the translator was destroyed, neither the hide nor the toast happens.
        // LanguageSettings passes false, so it always gets both.
        if (!isDestroyed) {
            context.hideOverlay()
            context.showNetworkToast()
        }
    }

    /** A frame gave nothing to read: asks the projection for a newer one. */
    fun requestTranslate(context: Context) {
        context.requestCaptureSnapshot()
    }
}
