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
        val interFace = TranslationService.Stub.asInterface(service)
        if (interFace == null) {
            listener?.onResult(false)
            return
        }

        val stopped = interFace.stopFullTranslate()
        listener?.onResult(stopped)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("AIDLService", "stopFullTranslate, onServiceDisconnected:" + name)
        listener?.onResult(false)
    }
}
