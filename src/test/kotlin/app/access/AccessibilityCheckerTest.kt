/*
 * Checks AccessibilityChecker against the two secure settings that Robolectric stores: the global
 * switch and the colon-separated list of enabled services.
 */
package app.access

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessibilityCheckerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val service = "com.cylerex.inner.overlay/com.cylerex.inner.overlay.service.AccessService"

    /**
     * Writes both settings at once, so each case fully replaces the previous one.
     */
    private fun settings(enabled: Int, services: String?) {
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, enabled)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
    }

    @Test
    fun enabledOnlyWithTheGlobalSwitchAndTheWholeComponentName() {
        // The component is listed second and upper-cased and still counts, so the whole list is
        // scanned and matching ignores case.
        settings(1, "other/x.Y:" + service.uppercase())
        assertTrue(AccessibilityChecker.isAccessibilityEnabled(context))

        settings(0, service)
        assertFalse(AccessibilityChecker.isAccessibilityEnabled(context))

        // A name that only starts with the component's name does not count.
        settings(1, "$service.Extra:other/x.Y")
        assertFalse(AccessibilityChecker.isAccessibilityEnabled(context))
    }
}
