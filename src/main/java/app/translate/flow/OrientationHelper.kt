/*
 * Reads and locks the screen orientation, and launches the results screen. Locking maps the
 * current configuration to a fixed portrait or landscape request; unlocking returns to
 * unspecified. showResults changes the given nodes' topOffset before packing them, so the caller's
 * own list sees the change too.
 */
package app.translate.flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import app.statusbar.getStatusBarHeight
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

object OrientationHelper {

    fun isPortrait(context: Context): Boolean {
        // Square or undefined orientations count as not portrait, so setOrientationFixed locks
        // them to landscape.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Any request other than unspecified counts as fixed, including sensor or reverse modes set
     * elsewhere.
     */
    fun isOrientationFixed(activity: Activity) =
        activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    fun setOrientationFixed(activity: Activity, fixed: Boolean) {
        activity.requestedOrientation = when {
            !fixed -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            isPortrait(activity) -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Bounds of an uncropped capture (or of accessibility nodes) start at the top of the screen,
     * so they are moved up by the status bar to fit the results layout.
     */
    fun showResults(context: Context, nodes: ArrayList<TextNode>, isCropStatusBar: Boolean, fromAccessibility: Boolean = false) {
        if (!isCropStatusBar) {
            val statusBarHeight = context.getStatusBarHeight()
            // Every node gets the same offset. For example, with a 63 px status bar, a box whose
            // top is at 100 is laid out at 37.
            nodes.forEach { it.topOffset = statusBarHeight }
        }
        context.startActivity(Intent(context, MultiTranslateActivity::class.java).apply {
            putExtra(MultiTranslateActivity.EXTRA_TEXT_NODES, nodes)
            putExtra("isCropStatusBar", isCropStatusBar)
            putExtra(MultiTranslateActivity.EXTRA_IS_ACCESSIBILITY_FROM, fromAccessibility)
            // This records the orientation at launch time, not at the time the activity reads it.
            putExtra(MultiTranslateActivity.EXTRA_ORIENTATION_PORTRAIT, isPortrait(context))
            // A non-Activity context, such as a service, can only start an activity with this flag.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }
}
