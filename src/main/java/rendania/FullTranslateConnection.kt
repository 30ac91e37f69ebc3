/*
 * Service connection that asks the bound remote service to stop translation and passes its boolean
 * reply to the listener. A disconnect reports false.
 */
package rendania

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.translate.aidl.AidlTranslateService
import logging.LogUtil

class FullTranslateConnection(private val listener: ResultData?) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "stopFullTranslate, onServiceConnected:$name")
        }
        val comeInService = AidlTranslateService.Stub.asInterface(service)
        // With no listener the reply would have nowhere to go, so stopTranslate is called only
        // when both the interface and the listener exist.
        if (comeInService != null && listener != null) {
            listener.onResult(comeInService.stopTranslate())
        } else {
            listener?.onResult(false)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_AIDLService", "stopFullTranslate, onServiceDisconnected:$name")
        }
        listener?.onResult(false)
    }
}
