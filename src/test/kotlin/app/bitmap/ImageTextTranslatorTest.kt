/*
 * Runs the bitmap translation path end to end in Robolectric. A drawn bitmap goes through
 * translateBitmap on a worker thread, then recognition, en-to-es translation and the launch of
 * MultiTranslateActivity, whose intent and screen the tests then read. Each test starts from an
 * initialised GlobalTranslateApi and ends stopped and destroyed, with the languages put back. The
 * tests pin the codes seen here: 0 after a translation or a blank screen, 1 when recognition
 * fails, and -1 for a frame that arrives after stop.
 */
package app.bitmap

import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.statusbar.getStatusBarHeight
import app.theme.ActivityThemeHelper
import app.translate.flow.OrientationHelper
import app.translate.flow.TextNode
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.RetryCallback
import com.cylerex.inner.media.projection.ui.TranslateCallback
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import testutil.TextBitmaps
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ImageTextTranslatorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One worker thread, shut down in tearDown; results come back through futures.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The !! throws if the API is not initialised; setUp initialises it first.
     */
    private val impl get() = GlobalTranslateApi.impl!!
    private var languages: Pair<String?, String?> = null to null

    @Before
    fun setUp() {
        GlobalTranslateApi.init("key", "secret")
        // Saved after init but before setLanguageTag, so tearDown can restore the languages that
        // were in place.
        languages = GlobalTranslateApi.sourceLanguage to GlobalTranslateApi.targetLanguage
        GlobalTranslateApi.setLanguageTag("en", "es")
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.stopGlobalTranslate(app)
        // Written straight into impl before destroy, so the next test starts from the same
        // languages.
        impl.sourceLanguage = languages.first
        impl.targetLanguage = languages.second
        GlobalTranslateApi.destroy()
        worker.shutdownNow()
    }

    /** Runs [block] on a worker thread, as the capture services do, idling the main looper meanwhile. */
    private fun <T> onWorker(block: () -> T): T {
        val future = worker.submit(Callable { block() })
        val end = System.currentTimeMillis() + 30_000
        // Posts that the worker makes to the main looper only run when the looper is idled, so it
        // is idled every 10 ms for up to 30 s.
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the work is still running after the deadline, the one-second get fails the test with
        // a timeout.
        val result = future.get(1, TimeUnit.SECONDS)
        // A last idle runs whatever the worker posted just before it finished.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Returns translateBitmap's code for a bitmap with one drawn line per argument. With no
     * arguments it draws a blank screen.
     */
    private fun translateScreen(vararg lines: String): Int =
        onWorker { impl.translateBitmap(app, TextBitmaps.draw(*lines)) }

    /**
     * The !! fails the test when the launch carries no node list.
     */
    private fun Intent.nodes(): List<TextNode> =
        getParcelableArrayListExtra<TextNode>(MultiTranslateActivity.EXTRA_TEXT_NODES)!!

    /**
     * The overlay counts as shown while any WrapConstraintLayout is attached to the window
     * manager.
     */
    private fun overlayShown() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.any { it is WrapConstraintLayout }

    /** The results screen, created from the intent parseBitmap started it with. */
    private fun resultsScreen(intent: Intent) =
        Robolectric.buildActivity(MultiTranslateActivity::class.java, intent).create().get()

    /** The texts the results screen shows, with each item's top margin. */
    private fun shownItems(activity: MultiTranslateActivity): List<Pair<String, Int>> {
        val layout = activity.findViewById<FrameLayout>(R.id.result_layout)
        // Every child is cast to TextView, so any other view type fails the test with a
        // ClassCastException.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.map {
            (it as TextView).text.toString() to (it.layoutParams as FrameLayout.LayoutParams).topMargin
        }
    }

    @Test
    fun screenIsReadTranslatedAndShownAtTheBlocksInTheCroppedImage() {
        // Shown first, so the test can check that a success removes it.
        ActivityThemeHelper.showTranslateOverlay(app)

        assertEquals(0, translateScreen("The cat is on the table.", "My house is big."))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MultiTranslateActivity::class.java.name, started.component?.className)
        val nodes = started.nodes()
        assertEquals(listOf("El gato es en la mesa.", "Mi casa es grande."), nodes.map { it.translateResult })
        assertTrue(nodes.all { it.isTranslated() })
        // The image was cropped below the status bar, so the first line (no descenders, baseline
        // y = 300 on the screen) ends at 300 - status bar in the image and is laid out there.
        val bounds = nodes[0].boxRect
        // Allows two pixels of slack for the recognizer's box.
        assertTrue(bounds.toString(), abs(bounds.bottom - (300 - app.getStatusBarHeight())) <= 2)
        // The box starts near the left edge and is more than 30 px tall.
        assertTrue(bounds.left in 55..70 && bounds.top < bounds.bottom - 30)
        // A cropped capture leaves topOffset at 0, so the layout box and the image box match.
        assertEquals(bounds, nodes[0].layoutBounds)
        assertTrue(started.getBooleanExtra(MultiTranslateActivity.EXTRA_ORIENTATION_PORTRAIT, false))
        // The default of true makes a missing extra fail the check as well.
        assertFalse(started.getBooleanExtra(MultiTranslateActivity.EXTRA_IS_ACCESSIBILITY_FROM, true))
        assertFalse(overlayShown())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun boundsOfAnUncroppedCaptureAreLaidOutAboveTheStatusBar() {
        val node = TextNode("The cat", null, 0, Rect(10, 100, 200, 150))

        OrientationHelper.showResults(app, arrayListOf(node), isCropStatusBar = false)

        val shown = shadowOf(app).nextStartedActivity.nodes().single()
        assertEquals(Rect(10, 100, 200, 150), shown.boxRect)
        // With a status bar of h px, the box (10,100,200,150) is laid out at (10,100-h,200,150-h),
        // while boxRect keeps its image coordinates.
        assertEquals(Rect(10, 100 - app.getStatusBarHeight(), 200, 150 - app.getStatusBarHeight()), shown.layoutBounds)
    }

    @Test
    fun aScreenWithoutTextShowsTheToastAndOnlyAFailedRecognitionAsksForAnotherFrame() {
        // tesseract reads no blocks on a blank screen: an empty result, no results screen.
        assertEquals(0, translateScreen())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())

        // The SDK refuses a blank secret, so recognition gives nothing: 1, the same toast.
        GlobalTranslateApi.stopGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "")
        // Clears the first toast, so the next check cannot pass on it.
        ShadowToast.reset()
        assertEquals(1, translateScreen("The cat is on the table."))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertFalse(overlayShown())
    }

    @Test
    fun aFrameArrivingAfterStopGivesMinusOneAndShowsNothing() {
        // A translation first creates the translator that getTranslator returns.
        impl.translateTexts(app, arrayListOf("The cat"), "es")
        val translator = impl.getTranslator()!!
        GlobalTranslateApi.stopGlobalTranslate(app)

        // The parse is called on the translator after stop, as a late frame would arrive.
        assertEquals(-1, onWorker { translator.parseBitmap(app, TextBitmaps.draw("The cat is on the table.")) })
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(overlayShown())
    }

    @Test
    fun aNewTargetTranslatesTheLastResultAgain() {
        assertEquals(0, translateScreen("El perro bebe agua."))
        // The first result's screen, built from its launch intent.
        val activity = resultsScreen(shadowOf(app).nextStartedActivity)

        // As the language bar does: store the new target, then translate through TranslateCallback.
        GlobalTranslateApi.setLanguageTag(GlobalTranslateApi.sourceLanguage, "en")
        // TranslateCallback receives the screen and the new target, and translates the last result
        // again.
        impl.translateWithListenerUi(TranslateCallback(activity, "en"))
        // Runs the UI updates that the translation posts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("The dog drinks water."), shownItems(activity).map { it.first })
    }

    @Test
    fun aNewSourceRecognisesTheSavedImageAgain() {
        assertEquals(0, translateScreen("The cat is on the table.", "My house is big."))
        val intent = shadowOf(app).nextStartedActivity
        val activity = resultsScreen(intent)

        // RetryCallback takes only the screen. The source language stays en here, so the saved
        // image is recognised again in the same language.
        impl.translateWithListenerUi(RetryCallback(activity))
        shadowOf(Looper.getMainLooper()).idle()

        // The same translations come back, in the same order as the first reading.
        val shown = shownItems(activity)
        assertEquals(listOf("El gato es en la mesa.", "Mi casa es grande."), shown.map { it.first })
        // Read from the saved (cropped) image, the blocks stand where the first reading put them.
        shown.zip(intent.nodes()).forEach { (item, node) ->
            assertTrue("$item $node", abs(item.second - node.layoutBounds.top) <= 2)
        }
    }

    @Test
    fun theLastBitmapIsTheSavedImageWithoutTheStatusBar() {
        assertEquals(0, translateScreen("The cat is on the table."))

        // Both !! fail the test if no translator exists or no bitmap was saved.
        val last = impl.getTranslator()!!.loadLastBitmap()!!
        assertEquals(1080, last.width)
        // Only the height loses the status bar: 2400 - h rows, for example 2337 for h = 63.
        assertEquals(2400 - app.getStatusBarHeight(), last.height)
    }

    @Test
    fun textsAreTranslatedInOrderAndAnUnsupportedTargetGivesNull() {
        val texts = arrayListOf("The cat is on the table.", "My house is big.")

        // Results keep the input order.
        assertEquals(listOf("El gato es en la mesa.", "Mi casa es grande."), impl.translateTexts(app, texts, "es")?.toList())
        // An unsupported target yields null instead of a list.
        assertNull(impl.translateTexts(app, texts, "fr"))
    }

    @Test
    fun recognisedBlocksCarryTheirTextAndFourCornersAroundTheirRect() {
        // A translator built directly, outside GlobalTranslateApi.
        val translator = ImageTextTranslator(app)

        val result = translator.recognizeText(TextBitmaps.draw("The cat is on the table.", "My house is big."), "en")!!

        assertEquals(200, result.code)
        assertEquals(listOf("The cat is on the table.", "My house is big."), result.blocks.map { it.text })
        result.blocks.forEachIndexed { i, block ->
            val xs = block.blockCorners.map { it.x }
            val ys = block.blockCorners.map { it.y }
            assertEquals(4, block.blockCorners.size)
            // The rect is the bounding box of the four corners: min x, min y, max x, max y.
            assertEquals(listOf(block.rect.left, block.rect.top, block.rect.right, block.rect.bottom),
                listOf(xs.min(), ys.min(), xs.max(), ys.max()))
            assertTrue(block.rect.toString(), block.rect.top in (300 + 150 * i - 60)..(300 + 150 * i))
        }
    }
}
