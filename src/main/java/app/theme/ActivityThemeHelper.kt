package app.theme

import android.app.Activity
import android.app.Application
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
        if (!isDestroyed) {
            context.hideOverlay()
            context.showNetworkToast()
        }
    }

    /** A frame gave nothing to read: asks the projection for a newer one. */
    fun requestTranslate(context: Context) {
        context.requestCaptureSnapshot()
    }

    /** Accessibility reading starts: the overlay shows until the results open. */
    fun applyTheme(application: Application) {
        application.showOverlay()
    }

    /** The results screen is up, so the loading overlay goes. */
    fun setUp(activity: Activity) {
        activity.applicationContext.hideOverlay()
    }

    fun resetTheme(context: Context) {
        context.hideOverlay()
    }
}
