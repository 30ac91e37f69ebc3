/*
 * Asks the remote translation service to stop full-screen translation once the binding connects,
 * and passes the service's own boolean answer to the listener. A null interface or a disconnect
 * reports false.
 */
package app.translate.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.log.LogConfig.Logger
import app.translate.TranslateCallback
import aidl.TranslationService

class StopTranslateServiceConnection : ServiceConnection {
    val listener: TranslateCallback? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Logger.info("AIDLService", "stopFullTranslate, onServiceConnected:" + name)
        val translationService = TranslationService.Stub.asInterface(service)
        if (translationService == null) {
            listener?.onResult(false)
            return
        }

        // The reported result comes from the remote call's return value, not from a local check.
        val stopped = translationService.stopFullTranslate()
        listener?.onResult(stopped)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("AIDLService", "stopFullTranslate, onServiceDisconnected:" + name)
        listener?.onResult(false)
    }
}
