/*
 * Binds to the translation service only to deliver one code and message. On connect it turns the
 * binder into the AIDL interface, forwards the pair through callback and reports true; a
 * disconnect reports false.
 */
package app.translate.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.log.LogConfig.Logger
import app.translate.TranslateCallback
import aidl.TranslationService

class CallbackServiceConnection(val code: Int, val message: String?) : ServiceConnection {
    val listener: TranslateCallback? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Logger.info("AIDLService", "onServiceConnected:" + name)
        val translationService = TranslationService.Stub.asInterface(service)
        // A null binder gives no interface, so nothing is sent.
        translationService?.callback(code, message)
        listener?.onResult(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("AIDLService", "onServiceDisconnected:" + name)
        listener?.onResult(false)
    }
}
