/*
 * Plays the user and the display for one whole translation. Each library step is asynchronous, so
 * the next intent or state is awaited before the test acts on it: consent result, then capture
 * service, then projecting, then the frame, then the results screen. The consent data and the
 * frame both come from one ProjectionDevice. Output is printed rather than asserted, and stop runs
 * on the test thread, where it is allowed.
 */
package example

import android.app.Activity
import android.app.Application
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ProjectionDevice
import com.cylerex.inner.media.projection.ProjectionDevice.Companion.await
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import testutil.TextBitmaps

/**
 * The host app's part, with Robolectric as Android: `mvn -B -o test -Dtest=HostExample`.
 * It grants the overlay and capture permissions as a user would, supplies one screen frame where
 * the display would, and prints what the results screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class HostExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val device = ProjectionDevice()

    @Test
    fun translateTheScreen() {
        // Without overlay permission start reports -100 and goes no further, as
        // GlobalTranslateApiTest shows.
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("example-key", "example-secret") { code, message -> println("callback: $code $message") }
        GlobalTranslateApi.setLanguageTag("en", "es")
        GlobalTranslateApi.startGlobalTranslate(app)

        // No accessibility service and no system screenshot: the library asks for screen capture.
        val permission = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, started(ProjectionPermissionActivity::class.java)).setup().get()
        // Answers the capture request that the permission activity started, with RESULT_OK and the
        // device's consent data, as the system dialog would.
        shadowOf(permission).receiveResult(shadowOf(permission).nextStartedActivityForResult.intent, Activity.RESULT_OK, device.consent())

        // The service intent appears only after the consent result is handled; create then
        // startCommand (flags 0, start id 1) runs it as the system would.
        val service = Robolectric.buildService(MediaProjectionService::class.java, await("capture service") { shadowOf(app).nextStartedService })
            .create().startCommand(0, 1).get()
        // takeIf turns false into null so the wait goes on until projection runs.
        await("projection") { MediaProjectionService.isProjecting().takeIf { it } }
        // flatMap puts an empty line after each sentence, six lines in all, drawn 150 px apart by
        // TextBitmaps.
        val sentences = arrayOf("The cat is on the table.", "My house is big.", "Good morning, my friend.")
        // A blank line between the sentences keeps them in blocks of their own.
        device.show(service, TextBitmaps.draw(*sentences.flatMap { listOf(it, "") }.toTypedArray()))

        val results = Robolectric.buildActivity(MultiTranslateActivity::class.java, started(MultiTranslateActivity::class.java)).setup().get()
        // Every child of result_layout is read as a TextView; the wait ends on the first non-empty
        // list.
        val items = await("translations") {
            val layout = results.findViewById<FrameLayout>(R.id.result_layout)
            (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }.takeIf { it.isNotEmpty() }
        }
        println("Screen text:")
        sentences.forEach { println("  $it") }
        println("Translated items shown:")
        items.forEach { println("  $it") }

        GlobalTranslateApi.stopGlobalTranslate(app)
    }

    /**
     * nextStartedActivity removes each intent it returns, so launches of other activities are used
     * up and skipped until one of the wanted class arrives.
     */
    private fun started(activity: Class<*>) = await(activity.simpleName) {
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == activity.name }
    }
}
