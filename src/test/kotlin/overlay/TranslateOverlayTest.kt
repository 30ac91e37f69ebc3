/*
 * Robolectric tests of the loading overlay that ActivityThemeHelper adds to the WindowManager, its
 * sweep animation, the no-network toast and the back key on that view. Loading views are found by
 * filtering the views held by Robolectric's window manager shadow for WrapConstraintLayout, so the
 * tests see exactly what was added and removed. tearDown dismisses the overlay, stops and destroys
 * the API, so no view, animation or translator reaches the next test.
 */
package overlay

import android.animation.ValueAnimator
import android.app.Application
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.WindowManager
import app.theme.ActivityThemeHelper
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TranslateOverlayTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun loadingViews() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<WrapConstraintLayout>()

    @After
    fun tearDown() {
        ActivityThemeHelper.dismissOverlay(app)
        GlobalTranslateApi.stopGlobalTranslate(app)
        GlobalTranslateApi.destroy()
    }

    @Test
    fun theLoadingViewIsAddedOnceAndRemovedOnDismiss() {
        ActivityThemeHelper.showTranslateOverlay(app)
        // A second show while one view is up must not add another.
        ActivityThemeHelper.showTranslateOverlay(app)
        assertEquals(1, loadingViews().size)

        ActivityThemeHelper.dismissOverlay(app)
        assertTrue(loadingViews().isEmpty())
    }

    @Test
    fun aDismissEndsTheSweepSoShowingAgainRunsOne() {
        // Counts animations already running from earlier tests instead of assuming zero; a dismiss
        // that left its sweep running would give running + 2.
        val running = ValueAnimator.getCurrentAnimationsCount()
        ActivityThemeHelper.showTranslateOverlay(app)
        ActivityThemeHelper.dismissOverlay(app)
        ActivityThemeHelper.showTranslateOverlay(app)
        assertEquals(running + 1, ValueAnimator.getCurrentAnimationsCount())
    }

    @Test
    fun withoutANetworkTheToastSaysSo() {
        // A null active network is how the shadow reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.showNetworkToast()
        assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backOnTheLoadingViewStopsTranslationOtherKeysPassThrough() {
        GlobalTranslateApi.init("key", "secret")
        // translateTexts creates the translator that the back key is expected to drop.
        GlobalTranslateApi.impl!!.translateTexts(app, arrayListOf("The cat"), "es")
        assertNotNull(GlobalTranslateApi.impl!!.getTranslator())
        ActivityThemeHelper.showTranslateOverlay(app)
        val view = loadingViews().single()

        // Keys other than back return false, so they pass through, and the view stays added.
        assertFalse(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertEquals(listOf(view), loadingViews())

        // Back is consumed, removes the loading view and clears the translator.
        assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(loadingViews().isEmpty())
        assertNull(GlobalTranslateApi.impl!!.getTranslator())
    }
}
