/*
 * Binder stub that answers the remote interface's calls inside this process. Permission queries
 * read local state, and start, stop and callback requests go to GlobalTranslateApi with the stored
 * context. The packageName given at construction decides whether media projection counts as ready.
 */
package rendania

import android.content.Context
import android.util.Log
import app.translate.aidl.AidlTranslateService
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.open.global.GlobalTranslateApi
import logging.LogUtil
import app.translate.overlay.OverlayPermission

internal class PermissionServiceHandler(private val context: Context, private val packageName: String?) : AidlTranslateService.Stub() {

    override fun isFloatPermissionReady(): Boolean {
        val hasPermission = OverlayPermission.hasOverlayPermission(context)
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "isFloatPermissionReady:$hasPermission")
        }
        return hasPermission
    }

    fun isAccessibilityPermissionReady(): Boolean {
        val hasPermission = OverlayPermission.hasAccessibilityPermission(context)
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "isAccessibilyPermissionReady:$hasPermission")
        }
        return hasPermission
    }

    override fun isMediaProjectionReady(): Boolean {
        // Listed packages report projection as ready even when the projection service is not
        // running. A null or empty name falls through to MediaProjectionService.isRunning.
        if (!packageName.isNullOrEmpty() && ExcludedPackages.packages.contains(packageName)) {
            return true
        }
        return MediaProjectionService.isRunning
    }

    override fun startTranslate(): Boolean {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "startFullTranslate:")
        }
        GlobalTranslateApi.startGlobalTranslate(context)
        // Always returns true; the outcome of the global start is not checked.
        return true
    }

    override fun stopTranslate(): Boolean {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "startFullTranslate:")
        }
        GlobalTranslateApi.stopGlobalTranslate(context)
        GlobalTranslateApi.destroy()
        // Returns true after both stop and destroy have run; neither outcome is checked.
        return true
    }

    override fun callback(code: Int, message: String?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "callback:code:$code, message:$message")
        }
        GlobalTranslateApi.callback(code, message)
    }
}
