/*
 * Checks that a target app has an exported service with a given class name and, only then, binds
 * to it with an intent whose action is the package name plus ".overlay". Failures found before or
 * during the bind are reported to the listener as false. A successful bind reports nothing here
 * and leaves the result to the supplied ServiceConnection's callbacks.
 */
@file:JvmName("AidlServiceUtils")

package rendania

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.util.Log
import com.cylerex.open.global.GlobalTranslateApi
import logging.LogUtil

/**
 * Returns true only when an exported service's class name matches serviceName exactly. A package
 * that is not installed throws, is caught, and gives false.
 */
fun Context.hasExportedService(
    pkg: String,
    serviceName: String = AidlService.HT_AIDL_SERVICE_NAME
): Boolean {
    try {
        val packageInfo: PackageInfo = packageManager.getPackageInfo(
            pkg, PackageManager.GET_SERVICES
        )
        val services: Array<ServiceInfo>? = packageInfo.services
        services?.let { list ->
            list.forEach {
                if (it.exported && it.name == serviceName) {
                    return true
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

fun bindService(
    context: Context,
    pkg: String?,
    listener: ResultData?,
    connection: ServiceConnection,
) {
    if (pkg.isNullOrEmpty()) {
        listener?.onResult(false)
        return
    }
    if (!context.hasExportedService(pkg)) {
        listener?.onResult(false)
        return
    }
    val intent = Intent()
    intent.setPackage(pkg) //明确指定目标应用的包名
    intent.setAction("${pkg}.overlay") // 指定Action
    intent.putExtra("app_key", GlobalTranslateApi.appKey)
    intent.putExtra("app_secret", GlobalTranslateApi.appSecret)
    intent.putExtra("referrener", context.packageName)
    if (LogUtil.isDebug) {
        Log.i("Hi-GT_AIDLService", "bindService: pkg:$pkg")
    }
    try {
        // A true return only means the bind is pending, so the listener stays silent until the
        // connection reports back.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener?.onResult(false)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        listener?.onResult(false)
    }
}
