/*
 * Robolectric tests for the activity that asks for screen capture. Starting global translation
 * opens it, and it requests the system's capture intent; the test answers with consent from
 * ProjectionDevice or with a cancel. On consent the test builds and starts the service it asked
 * for and feeds it a frame. It then reads the translated node from the results screen's intent.
 * tearDown resets global translation and the static projecting flag, so a later test does not see
 * a running projection.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import app.translate.flow.TextNode
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ProjectionDevice
import com.cylerex.inner.media.projection.ProjectionDevice.Companion.await
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import testutil.TextBitmaps
import java.util.concurrent.TimeUnit

/** A 1080x2400 screen, the size of the frames the projection reads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ProjectionPermissionActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh device with stopped
     * false.
     */
    private val device = ProjectionDevice()

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.stopGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        MediaProjectionService.projecting = false
    }

    /**
     * Intents for other activities are taken off the queue and dropped while polling.
     */
    private fun nextStarted(activity: Class<*>): Intent = await(activity.simpleName) {
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == activity.name }
    }

    /** startGlobalTranslate opens the activity (no accessibility, no system screenshot), which asks for capture. */
    private fun answerCaptureRequest(resultCode: Int, data: Intent?) {
        GlobalTranslateApi.startGlobalTranslate(app)
        val activity = Robolectric.buildActivity(
            ProjectionPermissionActivity::class.java, nextStarted(ProjectionPermissionActivity::class.java),
        ).setup().get()
        // setup() has run the activity to resumed, and by then it has asked for a result.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val manager = app.getSystemService(MediaProjectionManager::class.java)
        // filterEquals compares action, data, type, component and categories but not extras, so
        // any capture request the system would recognise matches.
        assertTrue(manager.createScreenCaptureIntent().filterEquals(request))

        // The answer goes to the activity's onActivityResult. The 300 ms idle runs the work it
        // posts, after which it must be finishing.
        shadowOf(activity).receiveResult(request, resultCode, data)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedCaptureStartsTheForegroundServiceAndTheFirstFrameIsTranslated() {
        answerCaptureRequest(Activity.RESULT_OK, device.consent())

        // The started service intent is the one the activity built from the consent data.
        // startCommand passes flags 0 and start id 1.
        val controller = Robolectric.buildService(MediaProjectionService::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        // Foreground notifications go on a channel created at IMPORTANCE_NONE.
        assertEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
        // takeIf turns false into null, so await keeps polling until projection starts.
        await("projection") { MediaProjectionService.isProjecting().takeIf { it } }

        device.show(service, TextBitmaps.draw("The cat is on the table."))
        val nodes = nextStarted(MultiTranslateActivity::class.java).getParcelableArrayListExtra<TextNode>("nodes")!!
        assertEquals("El gato es en la mesa.", nodes.single().translateResult)
        // Destroying the service ends the projection before tearDown runs.
        controller.destroy()
    }

    @Test
    fun refusedCaptureStartsNothing() {
        answerCaptureRequest(Activity.RESULT_CANCELED, null)

        // A refusal queues no service start.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(MediaProjectionService.isProjecting())
    }

    @Test
    fun keyboardStartFinishesAndStartsGlobalTranslation() {
        GlobalTranslateApi.startGlobalTranslateKeyboard(app)
        val activity = Robolectric.buildActivity(
            ProjectionPermissionActivity::class.java, nextStarted(ProjectionPermissionActivity::class.java),
        ).setup().get()

        assertTrue(activity.isFinishing)
        // No capture request of its own: global translation runs, which (no projection yet) opens
        // the activity again to ask for capture.
        val next = await("global translation") { shadowOf(app).nextStartedActivity }
        assertEquals(ProjectionPermissionActivity::class.java.name, next.component?.className)
        assertFalse(next.getBooleanExtra("keyboard", false))
    }
}
