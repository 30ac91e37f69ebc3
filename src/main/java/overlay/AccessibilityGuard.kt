package overlay

import app.access.canShowOverlay
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Utility to check whether overlay can be drawn and trigger accessibility request.
 */
object AccessibilityGuard {
    /**
     * Returns true if overlay can be shown. If false, sends the request broadcast.
     */
    @JvmStatic
    fun checkAccessibilityOrRequest(context: Context): Boolean? {
        // This never returns null despite the nullable type; it returns false after sending the
        // request broadcast.
        if (!context.canShowOverlay()) {
            // The application context is passed, so the broadcast does not depend on the caller's
            // context.
            LocalBroadcastManager.getInstance(context.applicationContext)
                .sendBroadcast(Intent("action_broadcast_request_accessibility"))
            return false
        }
        return true
    }
}
