/*
 * OverlayController starts multi-node translation setup: sendSetupIntent registers this object
 * with RxRelay, asks AccessService to start, then broadcasts ACTION_SETUP_MULTI_TRANSLATE locally
 * with the current package name.
 */
package overlay

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.service.AccessService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class OverlayController(
    val context: Context) {
    private val screenStateObserver by lazy { mutableListOf<Any>() }
    private val imeShownSuccessors = HashMap<Any, Any>()
    private val bubbleMargin by lazy { context.resources.getDimension(R.dimen.dp16) }
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }
    private val scope by lazy { MainScope() }

    fun sendSetupIntent() {
        RxRelay.registerByEventBus(this)
        AccessService.sendStartMultiNodesIntent(context)
        // A null current package name is sent as an empty string.
        val packageName = AccessService.currentPackageName?.toString() ?: ""
        val setupIntent = Intent("ACTION_SETUP_MULTI_TRANSLATE")
                .putExtra("package_name", packageName)
        // The broadcast runs in a MainScope coroutine on the main dispatcher.
        scope.launch {
            localBroadcastManager.sendBroadcast(setupIntent)
        }

    }

}
