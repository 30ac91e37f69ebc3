package app.translate.connection

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import app.log.LogConfig.Logger
import app.translate.TranslateCallback
import aidl.TranslationService

class TranslateServiceConnection(val context: Context, val listener: TranslateCallback?) :
    ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Logger.info("AIDLService", "onServiceConnected:" + name)
        val interFace = TranslationService.Stub.asInterface(service)
        if (interFace == null) {
            listener?.onResult(false)
            return
        } else if (!interFace.hasOverlayPermission()) {
            listener?.onResult(false)
            return
        }

        if (interFace.isProjectionReady()) {
            listener?.onResult(interFace.startFullTranslate())
            return
        }

        val pkg = context.getPackageName()
        if (!pkg.isNullOrEmpty() && LanguageClickListener.excludedPackages.contains(pkg)) {
            listener?.onResult(false)
            return
        }

        listener?.onResult(interFace.startFullTranslate())
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("AIDLService", "onServiceDisconnected:" + name)
        listener?.onResult(false)
    }
}
