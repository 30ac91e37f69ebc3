/*
 * Only logs the connecting service's package under the AccessService tag. Nothing else changes
 * state here.
 */
package app.translate.connection

import android.accessibilityservice.AccessibilityService
import app.log.LogConfig.Logger

/** Reports that the library's accessibility service is connected. */
object ConnectionNotifier {
    fun notifyConnected(service: AccessibilityService) {
        Logger.info("AccessService", "accessibility connected in ${service.packageName}")
    }
}
