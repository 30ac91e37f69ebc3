/*
 * Implements the AIDL service that other apps bind to. It answers permission and projection
 * queries from local state and drives GlobalTranslateApi to start, stop or receive callbacks.
 * Callers such as TranslateServiceConnection query hasOverlayPermission and isProjectionReady
 * before calling startFullTranslate.
 */
package app.translate.connection

import android.content.Context
import app.access.canDrawOverlays
import app.access.canShowOverlay
import app.log.LogConfig.Logger
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.open.global.GlobalTranslateApi
import aidl.TranslationService

class TranslateServiceImpl(val context: Context, val packageName: String?) :
    TranslationService.Stub() {

    override fun hasOverlayPermission(): Boolean {
        val isReady = context.canDrawOverlays()
        Logger.info("AIDLService", "isFloatPermissionReady:" + isReady)
        return isReady
    }

    fun hasAccessibilityPermission(): Boolean {
        val isReady = context.canShowOverlay()
        Logger.info("AIDLService", "isAccessibilyPermissionReady:" + isReady)
        return isReady
    }

    override fun isProjectionReady(): Boolean {
        // Packages in the self-capturing exclusion list count as ready even when no media
        // projection is running.
        if (!packageName.isNullOrEmpty() && SelfCapturingPackages.excludedPackages.contains(packageName)) {
            return true
        }

        return MediaProjectionService.isProjecting()
    }

    override fun startFullTranslate(): Boolean {
        Logger.info("AIDLService", "startFullTranslate:")
        GlobalTranslateApi.startGlobalTranslate(context)
        // Returns true unconditionally once the start call returns.
        return true
    }

    override fun stopFullTranslate(): Boolean {
        Logger.info("AIDLService", "stopFullTranslate:")
        GlobalTranslateApi.stopGlobalTranslate(context)
        // destroy runs only after the stop call, and the result is always true.
        GlobalTranslateApi.destroy()
        return true
    }

    override fun callback(code: Int, message: String?) {
        Logger.info("AIDLService", "callback:code:" + code + ", message:" + message)
        GlobalTranslateApi.callback(code, message)
    }
}
