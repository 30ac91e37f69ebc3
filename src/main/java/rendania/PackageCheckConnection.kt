/*
 * Service connection that checks the remote service's readiness before asking it to start
 * translation. It reports false at the first failed check and otherwise reports the remote
 * startTranslate reply.
 */
package rendania

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.translate.aidl.AidlTranslateService
import logging.LogUtil

class PackageCheckConnection(
    private val listener: ResultData?,
    private val context: Context,
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "onServiceConnected:$name")
        }
        val comeInService = AidlTranslateService.Stub.asInterface(service)
        if (comeInService == null) {
            listener?.onResult(false)
            return
        }
        //检测悬浮按钮权限
        val overlay = comeInService.isFloatPermissionReady
        // Overlay permission is required for every package, with no exception.
        if (!overlay) {
            listener?.onResult(false)
            return
        }
        // Missing media projection blocks the start only when this app's own package is in
        // ExcludedPackages. For example, if projection is not ready and the package is not listed,
        // the call still reaches startTranslate.
        if (!comeInService.isMediaProjectionReady) {
            val packageName = context.packageName
            if (!packageName.isNullOrEmpty() && ExcludedPackages.packages.contains(packageName)) {
                listener?.onResult(false)
                return
            }
        }
        listener?.onResult(comeInService.startTranslate())

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "onServiceDisconnected:$name")
        }
        listener?.onResult(false)
    }
}
