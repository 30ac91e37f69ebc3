/*
 * Decides after binding whether to start full-screen translation in the remote service, and
 * reports the outcome to listener. The checks run in order: a usable interface, then overlay
 * permission, then projection readiness. If projection is not ready, the calling app's own package
 * must not be in the self-capturing exclusion list. Any failed check reports false without
 * starting.
 */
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
        val translationService = TranslationService.Stub.asInterface(service)
        if (translationService == null) {
            listener?.onResult(false)
            return
        } else if (!translationService.hasOverlayPermission()) {
            listener?.onResult(false)
            return
        }

        // When projection is already running, the exclusion check is skipped.
        if (translationService.isProjectionReady()) {
            listener?.onResult(translationService.startFullTranslate())
            return
        }

        val pkg = context.packageName
        if (!pkg.isNullOrEmpty() && SelfCapturingPackages.excludedPackages.contains(pkg)) {
            listener?.onResult(false)
            return
        }

        listener?.onResult(translationService.startFullTranslate())
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.info("AIDLService", "onServiceDisconnected:" + name)
        listener?.onResult(false)
    }
}
