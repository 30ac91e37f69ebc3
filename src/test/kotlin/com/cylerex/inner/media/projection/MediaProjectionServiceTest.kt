/*
 * Runs MediaProjectionService against ProjectionDevice, which supplies the capture consent, hands
 * frames to the service and reports when the projection is released. setUp starts a projection the
 * way the app does and feeds the started intent to a ServiceController. It then checks that the
 * first frame is translated, so every test begins with a live projection and one results screen
 * already consumed. The tests then drive starts, stops, package changes and point lookups, and
 * wait for results with the device's await.
 */
package com.cylerex.inner.media.projection

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.statusbar.startMediaProjection
import app.statusbar.stopTextDetection
import app.translate.flow.TextNode
import com.cylerex.inner.media.projection.ProjectionDevice.Companion.await
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import overlay.TranslatedPackages
import testutil.TextBitmaps
import java.util.concurrent.Executors

/** A 1080x2400 screen, the size of the frames the projection reads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class MediaProjectionServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val device = ProjectionDevice()
    private lateinit var controller: ServiceController<MediaProjectionService>
    /**
     * Valid only after setUp has built the controller.
     */
    private val service get() = controller.get()

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        // Capture was granted: the service runs with the projection, showing the first frame.
        app.startMediaProjection(Activity.RESULT_OK, device.consent())
        // Robolectric only records startService, so the recorded intent is handed to a controller
        // by hand.
        controller = Robolectric.buildService(MediaProjectionService::class.java, shadowOf(app).nextStartedService)
        controller.create().startCommand(0, 1)
        // await returns once isProjecting is true; a false value maps to null and keeps it
        // waiting.
        await("projection") { MediaProjectionService.isProjecting().takeIf { it } }
        device.show(service, TextBitmaps.draw("The cat is on the table."))
        assertEquals("El gato es en la mesa.", results().single().translateResult)
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.stopGlobalTranslate(app)
        controller.destroy()
        GlobalTranslateApi.destroy()
        MediaProjectionService.projecting = false
        // The set is process-wide, so a package added by one test would keep later projections
        // alive.
        TranslatedPackages.packageNames.clear()
    }

    private fun results(): List<TextNode> = await("results screen") {
        // Each poll consumes one started activity, and any that is not the results screen is
        // dropped.
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MultiTranslateActivity::class.java.name }
    }.getParcelableArrayListExtra("nodes")!!

    /** Hands the service the intent the app just started it with. */
    private fun deliverStartedIntent(action: String) {
        val intent = await(action) { shadowOf(app).nextStartedService }
        assertEquals(action, intent.action)
        // Start id 2 follows the 1 used in setUp.
        controller.withIntent(intent).startCommand(0, 2)
    }

    @Test
    fun startWhileProjectingTranslatesTheNewestFrame() {
        // The newer frame arrives before start, so start should translate it rather than the first
        // frame.
        device.show(service, TextBitmaps.draw("The dog is in the house."))
        GlobalTranslateApi.startGlobalTranslate(app)
        // A start while projecting asks the service for a snapshot instead of a new projection.
        deliverStartedIntent("action_capture_snapshot")

        assertEquals("El perro es en la casa.", results().single().translateResult)
    }

    @Test
    fun stopGlobalTranslateStopsTheServiceAndReleasesTheProjection() {
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertEquals(MediaProjectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy() // as the system does with a stopped service

        await("release") { device.stopped.takeIf { it } }
        assertFalse(MediaProjectionService.isProjecting())
    }

    @Test
    fun switchingToAPackageTheSessionDoesNotHoldStopsTheProjection() {
        // Marks one package as translated in this session.
        TranslatedPackages.packageNames.add("com.example.chat")
        fun packageChanged(name: String) = LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent(AccessService.BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(AccessService.EXTRA_PACKAGE_NAME, name),
        )

        packageChanged("com.example.chat")
        // Idles so the broadcast is delivered; a known package keeps the projection.
        shadowOf(app.mainLooper).idle()
        assertTrue(MediaProjectionService.isProjecting())

        packageChanged("com.example.mail")
        await("release") { device.stopped.takeIf { it } }
        assertFalse(MediaProjectionService.isProjecting())
        // The service also left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun textBlockUnderAPointIsRecognisedOnceAndCachedUntilDetectionStops() {
        val binder = service.onBind(Intent()) as MediaProjectionService.ProjectionBinder
        // Recognition waits on a task, which is refused on the main thread.
        val worker = Executors.newSingleThreadExecutor()
        // Blocks the test until the worker's lookup finishes.
        fun textAt(x: Int, y: Int) = worker.submit<String?> { binder.getTextBlock(x, y)?.text }.get()

        device.show(service, TextBitmaps.draw("The dog is in the house."))
        // (200, 280) lies just above the first line's baseline at 300.
        assertEquals("The dog is in the house.", textAt(200, 280))
        // Nothing is drawn near y 1000 in this frame.
        assertNull(textAt(200, 1000))

        device.show(service, TextBitmaps.draw("", "", "", "", "", "Good morning."))
        // The first frame's result is still cached, so the new frame is not read.
        assertEquals("The dog is in the house.", textAt(200, 280))

        stopTextDetection(app)
        deliverStartedIntent("action_detect_text_stop")
        // After the stop the cache is empty and the newest frame is read, where nothing stands at
        // y 280.
        assertNull(textAt(200, 280))
        assertEquals("Good morning.", textAt(200, 1030))
        worker.shutdown()
    }

    @Test
    fun aLookupRefusedOnTheMainThreadStillFreesItsFrame() {
        val binder = service.onBind(Intent()) as MediaProjectionService.ProjectionBinder
        device.show(service, TextBitmaps.draw("The dog is in the house."))
        // On the main thread the lookup throws before giving a result.
        assertThrows(IllegalStateException::class.java) { binder.getTextBlock(200, 280) }

        // Only one frame can be held: the next lookup reads the next frame.
        device.show(service, TextBitmaps.draw("Good morning."))
        val worker = Executors.newSingleThreadExecutor()
        assertEquals("Good morning.", worker.submit<String?> { binder.getTextBlock(200, 280)?.text }.get())
        worker.shutdown()
    }
}
