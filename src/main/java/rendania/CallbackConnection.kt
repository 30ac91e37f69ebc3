/*
 * Service connection that, once bound, forwards a code and message to the remote service's
 * callback and then reports true. A disconnect reports false.
 */
package rendania

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.translate.aidl.AidlTranslateService
import logging.LogUtil

class CallbackConnection(
    private val code: Int, private val message: String?,
    private val listener: ResultData?
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "onServiceConnected:$name")
        }
        val comeInService = AidlTranslateService.Stub.asInterface(service)
        // A null interface skips the forward, but the listener still receives true afterwards.
        comeInService?.callback(code, message)
        listener?.onResult(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "onServiceDisconnected:$name")
        }
        listener?.onResult(false)
    }
}
