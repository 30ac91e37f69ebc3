/*
 * Robolectric tests for the screen that lays translated text over the captured screen. Each test
 * builds an intent the way the library does, either by recognising text in a drawn screenshot or
 * from accessibility nodes. It then opens the screen and checks item placement, colours, hiding
 * and showing, the language bar's pickers and the bar buttons. open() drives the activity to
 * visible, giving a test a hook after create() and before the first layout. settle() keeps running
 * the main looper until the screen's coroutines end, so assertions see finished work. tearDown
 * must undo process-wide state: the picker overlay, global translation and the stored languages.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.bitmap.BitmapUtils
import app.language.LanguageSettings
import app.language.picker.LanguageCodes
import app.language.picker.LanguageOverlay
import app.translate.flow.OrientationHelper
import app.translate.flow.TextNode
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testutil.TextBitmaps
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class MultiTranslateActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tearDown can settle and destroy the activity, and so that a test can recreate
     * it.
     */
    private var controller: ActivityController<MultiTranslateActivity>? = null

    @After
    fun tearDown() {
        // Settling first means no coroutine of the screen is still running when the activity is
        // destroyed or the shared state is reset.
        controller?.let { c ->
            settle(c.get())
            // A screen that already ended during the test is not driven through its lifecycle
            // again.
            if (!c.get().isDestroyed) c.pause().stop().destroy()
        }
        // The picker overlay and the translate API are singletons that outlive a test, so they are
        // dismissed and stopped here.
        LanguageOverlay.instance.dismiss()
        GlobalTranslateApi.stopGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        // The kept instance gets back the languages a fresh one starts with.
        app.getSharedPreferences("default_key_value", 0).edit().clear().commit()
        GlobalTranslateApi.impl?.initLanguages()
    }

    /** Runs the main looper until the screen's coroutines (some on Dispatchers.IO) are done. */
    private fun settle(activity: MultiTranslateActivity) {
        // The limit is in wall-clock time, because the coroutines on Dispatchers.IO run on real
        // threads.
        val end = System.currentTimeMillis() + 30_000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            // Idling for 20 ms also moves the fake clock, so delayed posts from the screen run.
            looper.idleFor(Duration.ofMillis(20))
            // Only children of the lifecycleScope job are checked; coroutines launched in other
            // scopes are not waited for.
            if (activity.lifecycleScope.coroutineContext[Job]!!.children.none { it.isActive }) break
            assertTrue("the screen's work did not end", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // One more pass runs anything the last child posted to the main thread as it finished.
        looper.idleFor(Duration.ofMillis(20))
    }

    private fun languages(source: String, target: String) {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag(source, target)
    }

    /** A screenshot read and translated en -> es as the library does it; returns the intent it started. */
    private fun capture(vararg lines: String): Intent {
        languages("en", "es")
        // Translation runs on its own thread and may block, so join bounds the wait at 60 s. The
        // following idle runs the activity start it posts to the main looper.
        thread { GlobalTranslateApi.impl!!.translateBitmap(app, TextBitmaps.draw(*lines)) }.join(60_000)
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off Robolectric's queue, so a second call would not
        // return it again.
        return shadowOf(app).nextStartedActivity
    }

    /** Accessibility nodes (screen bounds) as LanguageSettings.dispatchNodes hands them on. */
    private fun accessibilityIntent(): Intent {
        languages("en", "es")
        // One node has a translation and one has none (null text with -1), which the screen shows
        // as a failure. Bounds are screen coordinates, and isCropStatusBar is false.
        OrientationHelper.showResults(app, arrayListOf(
            TextNode("Hello", "Hola", 1, Rect(40, 124, 240, 164)),
            TextNode("World", null, -1, Rect(40, 224, 240, 264)),
        ), isCropStatusBar = false, fromAccessibility = true)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * beforeLayout runs after create() but before start and resume, so a change such as
     * window.setLayout is in place before the first layout.
     */
    private fun open(intent: Intent, beforeLayout: (MultiTranslateActivity) -> Unit = {}): MultiTranslateActivity {
        val c = Robolectric.buildActivity(MultiTranslateActivity::class.java, intent).create()
        controller = c
        beforeLayout(c.get())
        c.start().postCreate(null).resume().visible()
        settle(c.get())
        return c.get()
    }

    /**
     * Every child of result_layout is cast to TextView; any other kind of child makes this throw.
     */
    private fun MultiTranslateActivity.items(): List<TextView> =
        findViewById<FrameLayout>(R.id.result_layout).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } }

    private fun MultiTranslateActivity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        settle(this)
    }

    private fun MultiTranslateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Start and top margins are paired so that a position can be compared with a single
     * assertEquals.
     */
    private fun FrameLayout.LayoutParams.at() = listOf(marginStart, topMargin)

    /** The language list now shown in the bar's container. */
    private fun MultiTranslateActivity.picker(): View =
        findViewById<ViewGroup>(R.id.bottom_bar_layout).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .single { it.visibility == View.VISIBLE && it.findViewById<View>(R.id.ft_float_language_list) != null }

    /** The row of [code] in the shown picker, scrolled into view. */
    private fun MultiTranslateActivity.row(codes: List<String>, code: String): View {
        // Scrolling and settling lay out the row so that its view holder exists. A code missing
        // from codes gives position -1, and !! then fails.
        val list = picker().findViewById<RecyclerView>(R.id.ft_float_language_list)
        val position = codes.indexOf(code)
        list.scrollToPosition(position)
        settle(this)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.isMarked(): Boolean {
        // getDrawable returns a new Drawable on each call, but drawables from the same resource
        // share their ConstantState, so the states are compared.
        val icon = findViewById<ImageView>(R.id.lc_language_icon).drawable.constantState
        return icon == ContextCompat.getDrawable(context, R.drawable.ft_language_selected)!!.constantState
    }

    /**
     * At mdpi one dp is one pixel, so the screen is 1080x2400 px, the size of the drawn
     * screenshot.
     */
    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    fun ocrResultsLieOverTheScreenshotAndSkipTheKeyboard() {
        // The six empty lines push the second sentence far enough down the bitmap that it falls
        // below the shortened window.
        val intent = capture("The cat is on the table.", "", "", "", "", "", "", "The dog is in the garden.")
        val nodes = intent.getParcelableArrayListExtra<TextNode>("nodes")!!
        assertEquals(2, nodes.size)
        // A window shortened to 1200 px, as an on-screen keyboard leaves it, puts the second line
        // (read at about y 1280) in the keyboard area.
        val activity = open(intent) { it.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 1200) }

        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.image_bg).visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.image_bg).drawable is BitmapDrawable)
        // single(): the node in the keyboard area gets no item at all.
        val item = activity.items().single()
        assertEquals("El gato es en la mesa.", item.text.toString())
        val bounds = nodes[0].layoutBounds
        val params = item.layoutParams as FrameLayout.LayoutParams
        // Worked example: a node whose layout bounds start at x 40 sits at start margin 39 and at
        // its own top.
        assertEquals(listOf(bounds.left - 1, bounds.top), params.at())
        assertEquals(Gravity.START or Gravity.CENTER_VERTICAL, item.gravity)
        // White screenshot: black text, over the node's crop blurred at a tenth of its size.
        assertEquals(android.graphics.Color.BLACK, item.currentTextColor)
        val blurred = (item.background as BitmapDrawable).bitmap
        // The blurred background is as wide as the node plus 10, times the scale factor, rounded.
        assertEquals(((bounds.width() + 10) * BitmapUtils.SCALE_FACTOR).roundToInt(), blurred.width)
        assertEquals("Translated into Spanish", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accessibilityResultsAreCentredAndShowFailures() {
        val activity = open(accessibilityIntent())

        // Accessibility mode has no screenshot, so the background image is gone.
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.image_bg).visibility)
        val items = activity.items()
        assertEquals(listOf("Hola", "Translation failed"), items.map { it.text.toString() })
        val statusBar = app.resources.getDimensionPixelSize(
            app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        // Left 40 becomes margin 39, as in the recognition case. The top is the screen top 124
        // less the status bar height, because the window starts below the bar; with a 24 px bar it
        // becomes 100.
        assertEquals(listOf(39, 124 - statusBar), (items[0].layoutParams as FrameLayout.LayoutParams).at())
        assertEquals(Gravity.CENTER, items[0].gravity)
        assertEquals(ContextCompat.getColor(app, R.color.gl_txt_color), items[0].currentTextColor)
        // Without a screenshot there is no source to recognise again.
        assertFalse(activity.findViewById<View>(R.id.ft_src_language_click).performClick())

        // Recreated (a theme or font change) from its saved state, it stays in accessibility mode.
        val again = controller!!.recreate().get()
        settle(again)
        assertEquals(View.GONE, again.findViewById<ImageView>(R.id.image_bg).visibility)
        assertEquals(listOf(Gravity.CENTER, Gravity.CENTER), again.items().map { it.gravity })
    }

    @Test
    fun closesWhenTurnedSinceTheCapture() {
        val intent = accessibilityIntent()
        // The intent was built in portrait; switching to landscape before opening makes the
        // orientation differ from the capture's.
        RuntimeEnvironment.setQualifiers("+land")
        val activity = open(intent)
        assertTrue(activity.isFinishing)
        assertTrue(activity.items().isEmpty())
    }

    @Test
    fun tappingTheResultsHidesAndShowsThem() {
        val activity = open(accessibilityIntent())
        val layout = activity.findViewById<FrameLayout>(R.id.result_layout)

        // Tapping the layout toggles every item. Tapping an item hides them all as well.
        layout.performClick()
        assertEquals(listOf(View.GONE, View.GONE), activity.items().map { it.visibility })
        layout.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), activity.items().map { it.visibility })
        activity.items()[0].performClick()
        assertEquals(listOf(View.GONE, View.GONE), activity.items().map { it.visibility })
    }

    @Test
    fun languageBarRetranslatesIntoTheChosenLanguages() {
        val activity = open(capture("The cat is on the table."))
        assertEquals("English", activity.text(R.id.ft_src_language))
        assertEquals("Spanish", activity.text(R.id.ft_dst_language))

        // Target: the list of targets with the current one marked; choosing English translates
        // the last result again, es -> en being the pair into English.
        activity.click(R.id.ft_dst_language_click)
        val targets = LanguageCodes.targetLanguages()
        // The list holds exactly one row per target language.
        assertEquals(targets.size, activity.picker().findViewById<RecyclerView>(R.id.ft_float_language_list).adapter!!.itemCount)
        assertTrue(activity.row(targets, "es").isMarked())
        val english = activity.row(targets, "en")
        assertFalse(english.isMarked())
        english.performClick()
        settle(activity)
        assertEquals("The cat is on the table.", activity.items().single().text.toString())
        // A choice updates both the running API and the stored default, which is why tearDown
        // clears the preferences.
        assertEquals("en", GlobalTranslateApi.targetLanguage)
        assertEquals("en", LanguageSettings.getDefaultTargetLanguage())
        assertEquals("English", activity.text(R.id.ft_dst_language))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ft_close_ic).visibility)

        // Source: Cancel goes back to the bar; choosing Spanish recognises the screenshot again.
        activity.click(R.id.ft_src_language_click)
        // Cancel is clicked without settling; the close icon must show again at once.
        activity.picker().findViewById<View>(R.id.ft_float_cancel).performClick()
        assertTrue(activity.findViewById<View>(R.id.ft_close_ic).isShown)
        assertEquals("en", GlobalTranslateApi.sourceLanguage)

        // The item view is kept so the check below can tell that recognising again builds a new
        // view rather than updating this one.
        val before = activity.items().single()
        activity.click(R.id.ft_src_language_click)
        activity.row(LanguageCodes.sourceLanguages(), "es").performClick()
        settle(activity)
        val after = activity.items().single()
        assertNotSame(before, after)
        assertEquals("The cat is on the table.", after.text.toString())
        assertEquals("es", GlobalTranslateApi.sourceLanguage)
        assertEquals("es", LanguageSettings.getDefaultSourceLanguage())
        assertEquals("Spanish", activity.text(R.id.ft_src_language))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun theBarShownAgainKeepsItsPickerInTheScreenAndLeavesItOnDismiss() {
        val activity = open(accessibilityIntent())
        val bar = activity.findViewById<FrameLayout>(R.id.bottom_bar_layout)
        // Shows the bar again with this activity as host, then opens the target picker; picker()
        // asserts that exactly one list is showing.
        LanguageOverlay.instance.show(activity, bar, "en", "es", activity, false)
        activity.click(R.id.ft_dst_language_click)
        activity.picker()

        LanguageOverlay.instance.dismiss()
        // Dismissing removes every view it added to the bar, including the picker.
        assertEquals(0, bar.childCount)
    }

    @Test
    fun barButtonsOpenTheTranslatorAppAndClose() {
        val activity = open(accessibilityIntent())

        // With the translator app not installed, the button opens its store page.
        activity.click(R.id.ft_action_ht)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.zaz.translate", store.dataString)

        val translator = ComponentName("com.zaz.translate", "com.zaz.translate.MainActivity")
        // Registering a launcher activity makes the app look installed, so the button launches it
        // with its data URI instead.
        shadowOf(app.packageManager).addActivityIfNotPresent(translator)
        shadowOf(app.packageManager).addIntentFilterForActivity(translator,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.click(R.id.ft_action_ht)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(translator, opened.component)
        assertEquals("hitranslate://com.zaz.translate/dictionary", opened.dataString)

        // Closing also stops the projection service, as the stopped-service queue shows.
        activity.click(R.id.ft_close_ic)
        assertTrue(activity.isFinishing)
        assertEquals(ComponentName(app, MediaProjectionService::class.java), shadowOf(app).nextStoppedService.component)
    }
}
