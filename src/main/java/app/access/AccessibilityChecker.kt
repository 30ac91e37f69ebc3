/*
 * Checks whether a given accessibility service of this app is switched on by reading two secure
 * settings: the global accessibility flag and the colon-separated list of enabled services.
 * isAccessibilityEnabled fixes the service to AccessService's canonical name. The general method
 * builds a package/class id and scans the list case-insensitively. Nothing is cached, so each call
 * reads the settings afresh.
 */
package app.access

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import app.log.LogConfig
import com.cylerex.inner.overlay.service.AccessService

object AccessibilityChecker {

    fun isAccessibilityEnabled(context: Context): Boolean {
        return isAccessibilityServiceEnabled(context, AccessService.accessibilityCanonicalName)
    }

    /**
     * @param accessibilityCanonicalName canonical class name of the accessibility service
     * @return true if Accessibility Service is ON, false otherwise
     */
    fun isAccessibilityServiceEnabled(context: Context, accessibilityCanonicalName: String): Boolean {
        var accessibilityEnabled = 0
        // Enabled services are listed as package/class ids, so package "a.b" and class "a.b.S"
        // give "a.b/a.b.S", which is the form compared against below.
        val service = context.packageName + "/" + accessibilityCanonicalName

        // If the flag setting is missing, accessibilityEnabled stays 0 and the method ends up
        // returning false.
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                context.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED
            )
            LogConfig.Logger.verbose(
                "Hi-Accessibility",
                "accessibilityEnabled = $accessibilityEnabled"
            )
        } catch (e: Settings.SettingNotFoundException) {
            LogConfig.Logger.error(
                "Hi-Accessibility",
                "Error finding setting, default accessibility to not found: ${e.message}", )
        }

        val colonSplitter = TextUtils.SimpleStringSplitter(':')

        // Only the value 1 counts as on, and the service list is read only then, so a listed
        // service still yields false while the flag is off.
        if (accessibilityEnabled == 1) {
            LogConfig.Logger.verbose("Hi-Accessibility", "***ACCESSIBILITY IS ENABLED*** -----------------")
            val settingValue = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            // A null list skips the scan and the method returns false.
            if (settingValue != null) {
                colonSplitter.setString(settingValue)
                while (colonSplitter.hasNext()) {
                    val accessibilityService = colonSplitter.next()

                    LogConfig.Logger.verbose(
                        "Hi-Accessibility",
                        "-------------- > accessibilityService :: $accessibilityService $service",
                    )
                    // The first case-insensitive match ends the scan with true; if nothing
                    // matches, the loop ends and false is returned.
                    if (accessibilityService.equals(service, ignoreCase = true)) {
                        LogConfig.Logger.verbose(
                            "Hi-Accessibility",
                            "We've found the correct setting - accessibility is switched on!",
                        )
                        return true
                    }
                }
            }
        } else {
            LogConfig.Logger.verbose("Hi-Accessibility", "***ACCESSIBILITY IS DISABLED***")
        }

        return false
    }
}
