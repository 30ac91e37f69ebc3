/*
 * Context extensions that bind to an external translation app's service to start or stop
 * full-screen translation, or to send back a result code. Every path goes through
 * bindTranslateService. It first confirms that the target package exports the expected service,
 * then binds with an intent that carries the app key, secret and caller package. The
 * ServiceConnection passed in does the actual work once connected.
 */
package app.translate.connection

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import app.log.LogConfig.Logger
import app.translate.TranslateCallback
import com.cylerex.open.global.GlobalTranslateApi

fun Context.stopTranslate() {
    // An app never binds to itself: stop returns silently here, while start reports false.
    if ("com.zaz.translate" == this.packageName) return
    try {
        val pkg = "com.zaz.translate"
        bindTranslateService(this, pkg, null, StopTranslateServiceConnection())
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
}

fun Context.startTranslate(listener: TranslateCallback?) {
    if ("com.zaz.translate" == this.packageName) {
        listener?.onResult(false)
        return
    }
    try {
        val pkg = "com.zaz.translate"
        bindTranslateService(this, pkg, listener, TranslateServiceConnection(this, listener))
    } catch (e: SecurityException) {
        e.printStackTrace()
        listener?.onResult(false)
    }
}

fun Context.hasTranslateService(pkg: String): Boolean {
    TranslateConstants.load()
    val target = TranslateConstants.serviceName
    try {
        val info = packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES)
        for (service in info.services) {
            // Only an exported service whose class name matches counts. A missing package throws
            // and falls through to false.
            if (service.exported && service.name == target) {
                return true
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

fun Context.sendCallback(code: Int, message: String?, pkg: String?) {
    Logger.error("AIDLService", "callback:code:$code, msg:$message, pkg:$pkg")
    bindTranslateService(this, pkg, null, CallbackServiceConnection(code, message))
}

fun bindTranslateService(
    context: Context,
    pkg: String?,
    listener: TranslateCallback?,
    connection: ServiceConnection
) {
    if (pkg.isNullOrEmpty()) {
        listener?.onResult(false)
        return
    }

    // This runs before the intent is built, so an absent or unexported service ends here with no
    // bind attempt.
    if (!context.hasTranslateService(pkg)) {
        listener?.onResult(false)
        return
    }

    val intent: Intent = Intent().apply { setPackage(pkg) }.apply {
        setAction(pkg + ".overlay")
    }.apply {
        putExtra("app_key", GlobalTranslateApi.appKey)
        putExtra("app_secret", GlobalTranslateApi.appSecret)
        putExtra("referrener", context.packageName)
    }

    Logger.info("AIDLService", "bindService: pkg:" + pkg)
    try {
        // A false return means nothing will connect, so the listener is told now. On success, the
        // connection object reports later.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener?.onResult(false)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        listener?.onResult(false)
    }
}
