/*
 * Extension checks for whether the app may draw overlays and whether its accessibility service is
 * available to back an overlay. On API 23 and above the platform check decides. Below that, only
 * the manufacturer matched by name is queried, through a reflective checkOp call; every other
 * device, and any failure, counts as allowed.
 */
package app.access

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import app.log.LogConfig
import com.cylerex.inner.overlay.service.AccessService
import java.lang.reflect.Method

fun Context.canDrawOverlays(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return Settings.canDrawOverlays(applicationContext)
    } else { //SDK < 23
        if ("XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)) {
            return try {
                // A missing app-ops service returns true from the whole function, skipping the
                // reflection.
                val manager = applicationContext.getSystemService(Context.APP_OPS_SERVICE) ?: return true
                val method = manager.javaClass.getMethod(
                    "checkOp", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
                )
                invokeCheckOp(applicationContext, method, manager)
            } catch (e: Exception) {
                LogConfig.Logger.error("PermissionHelper", "isAlertWindowAllowed exception", e)
                true
            }
        }
        return true
    }
}

fun Context.canShowOverlay(): Boolean {
    // Both must hold: the service's own running flag and the secure setting. The flag is tested
    // first, so the settings are not read when it is false.
    return AccessService.isAccessibilityServiceRun && AccessibilityChecker.isAccessibilityEnabled(applicationContext)
}

// Asks AppOpsManager.checkOp for op 24 (system alert window); a null result counts as allowed
private fun invokeCheckOp(context: Context, method: Method, manager: Any): Boolean {
    return try {
        val mode = method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) ?: return true
        // Any mode other than MODE_ALLOWED counts as denied.
        return mode as Int == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        LogConfig.Logger.info("PermissionHelper", "invokeCheckOp exception ", e)
        return true
    }
}
