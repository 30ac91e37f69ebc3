/*
 * Robolectric tests for the accessibility service that reads the active window's node tree and
 * hands the text to translation. Each test builds nodes with obtain() under a fake root and sets
 * that root as the active window. It then sends commands through onStartCommand and reads the
 * intent of the results screen that is started. setUp marks the service as enabled, grants the
 * overlay permission, listens for the service's local broadcasts and clears the cached loading
 * view. tearDown resets the service's static fields, the stored languages and the
 * translated-packages set, none of which Robolectric resets between tests.
 */
package com.cylerex.inner.overlay.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.theme.ActivityThemeHelper
import app.translate.flow.TextNode
import app.util.SharedLiveData
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import overlay.TranslatedPackages

@RunWith(RobolectricTestRunner::class)
class AccessServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * LocalBroadcastManager delivers on the main looper, so this list fills only once the looper
     * is idled.
     */
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) { broadcasts.add(intent) }
    }
    private lateinit var service: AccessService

    @Before
    fun setUp() {
        // Secure settings list enabled services as package/class, which is what the service's
        // enabled check can read.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService::class.java.name}")
        ShadowSettings.setCanDrawOverlays(true)
        val filter = IntentFilter()
        listOf(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED, AccessService.BROADCAST_ACTION_UN_BIND,
            AccessService.BROADCAST_ACTION_RE_BIND, AccessService.BROADCAST_ACTION_DESTROY,
            AccessService.BROADCAST_ACTION_PACKAGE_CHANGED).forEach(filter::addAction)
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
        service = Robolectric.buildService(AccessService::class.java).create().get()
        // The loading overlay view is cached process-wide; one left attached by an earlier test
        // (to a window manager Robolectric has since reset) would never be shown again.
        Class.forName("overlay.TranslateOverlayKt").getDeclaredField("cacheLoadView")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        // These fields live in the companion object and would otherwise leak into the next test.
        AccessService.isAccessibilityServiceRun = false
        AccessService.currentPackageName = null
        // destroy() keeps the TranslateApiImpl: give it back the languages a fresh one computes.
        app.getSharedPreferences("default_key_value", Context.MODE_PRIVATE).edit().clear().commit()
        GlobalTranslateApi.impl?.initLanguages()
        GlobalTranslateApi.destroy()
        // packageNames is process-wide, so an entry added by one test would be seen by the next.
        TranslatedPackages.packageNames.clear()
        ActivityThemeHelper.dismissOverlay(app) // detaches the loading overlay
    }

    /** onServiceConnected is protected: the system calls it once the service is bound. */
    private fun connect() =
        AccessService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)

    /**
     * Each field is set separately, so a test can give a node no text, a non-text class or no
     * visibility and check that the service skips it.
     */
    private fun node(text: String?, className: String, bounds: Rect, visible: Boolean = true) =
        AccessibilityNodeInfo.obtain().apply {
            setText(text)
            setClassName(className)
            setVisibleToUser(visible)
            setBoundsInScreen(bounds)
        }

    private fun window(pkg: String, vararg children: AccessibilityNodeInfo) =
        node(null, "android.widget.FrameLayout", Rect(0, 0, 1080, 2400)).apply {
            packageName = pkg
            // The shadow's addChild links child to parent, so the service can walk down from the
            // root.
            children.forEach { it.packageName = pkg; shadowOf(this).addChild(it) }
        }

    /**
     * Unlike ProjectionDevice.await this runs only what is already due and never moves the clock.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits for the results screen and returns the nodes it was given. */
    private fun awaitResults(): ArrayList<TextNode> {
        // The first started activity is taken, and it must be the results screen in accessibility
        // mode.
        val intent = await("MultiTranslateActivity") { shadowOf(app).nextStartedActivity }
        assertEquals(MultiTranslateActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(MultiTranslateActivity.EXTRA_IS_ACCESSIBILITY_FROM, false))
        @Suppress("DEPRECATION")
        return intent.getParcelableArrayListExtra(MultiTranslateActivity.EXTRA_TEXT_NODES)!!
    }

    /** Views in the application's window manager: the loading overlay while a screen is read. */
    private fun overlayViews() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * The intent carries only the action; flags 0 and start id 1 follow the system's call.
     */
    private fun send(action: String) = service.onStartCommand(Intent(action), 0, 1)

    @Test
    fun startGlobalTranslateTranslatesTheActiveWindowNodes() {
        connect()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        val cat = Rect(100, 300, 900, 380)
        val morning = Rect(100, 400, 900, 480)
        val catAgain = Rect(100, 1500, 900, 1580)
        val door = Rect(100, 1600, 900, 1680)
        // Of these children, the image, the hidden node and the one without text are left out. The
        // button, the repeated sentence and the group with only a content description are kept, in
        // tree order.
        shadowOf(service).setRootInActiveWindow(window("com.example.reader",
            node("The cat is on the table.", "android.widget.TextView", cat),
            node("Photo", "android.widget.ImageView", Rect(0, 500, 500, 900)),
            node("Hidden", "android.widget.TextView", Rect(0, 900, 500, 1000), visible = false),
            node(null, "android.widget.TextView", Rect(0, 1000, 500, 1100)),
            node("Good morning.", "android.widget.Button", morning),
            node("The cat is on the table.", "android.widget.TextView", catAgain),
            node(null, "android.view.ViewGroup", door).apply { contentDescription = "Open the door." },
        ))

        GlobalTranslateApi.startGlobalTranslate(app)
        // With the accessibility service running, global translation starts AccessService itself
        // instead of a capture. The test delivers that intent by hand.
        val start = shadowOf(app).nextStartedService
        assertEquals(AccessService.ACTION_NODES_START, start.action)
        assertEquals(AccessService::class.java.name, start.component?.className)
        service.onStartCommand(start, 0, 1)

        val nodes = awaitResults()
        assertEquals(listOf("The cat is on the table.", "Good morning.", "The cat is on the table.", "Open the door."),
            nodes.map { it.originText })
        assertEquals(listOf("El gato es en la mesa.", "Buenos días.", "El gato es en la mesa.", "Abierto la puerta."),
            nodes.map { it.translateResult })
        // Each result keeps its node's screen bounds as boxRect.
        assertEquals(listOf(cat, morning, catAgain, door), nodes.map { it.boxRect })
        assertTrue(nodes.all { it.isTranslated() })
        assertTrue("com.example.reader" in TranslatedPackages.packageNames)
        // The loading overlay shows until the results screen takes over.
        assertEquals(1, overlayViews().size)
    }

    @Test
    fun aFailedTranslationClosesTheLoadingOverlayWithAToast() {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "de") // apertium has no en->de pair
        shadowOf(service).setRootInActiveWindow(window("com.example.reader",
            node("Good morning.", "android.widget.TextView", Rect(0, 300, 800, 380))))
        send(AccessService.ACTION_NODES_START)
        // On failure the network-error toast is shown, the loading overlay is removed and no
        // results screen starts.
        assertEquals(app.getString(R.string.network_error), await("the toast") { ShadowToast.getTextOfLatestToast() })
        assertEquals(0, overlayViews().size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aPointTranslatesTheNodeUnderItWhicheverChildItIs() {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        shadowOf(service).setRootInActiveWindow(window("com.example.reader",
            node("Good morning.", "android.widget.TextView", Rect(0, 300, 800, 380)),
            node("Open the door.", "android.widget.TextView", Rect(0, 400, 800, 480))))
        // The point at x 100, y 450 lies inside the second child (top 400, bottom 480), so only
        // that node is translated.
        service.onStartCommand(Intent(AccessService.ACTION_POINT)
            .putExtra(AccessService.EXTRA_POINT_X, 100).putExtra(AccessService.EXTRA_POINT_Y, 450), 0, 1)
        assertEquals("Abierto la puerta.", awaitResults().single().translateResult)
    }

    @Test
    fun theWalkStopsAfterAboutAHundredNodes() {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        // 150 text nodes, each 10 px tall and stacked one under another.
        shadowOf(service).setRootInActiveWindow(window("com.example.reader", *Array(150) {
            node("Line $it.", "android.widget.TextView", Rect(0, 10 * it, 800, 10 * it + 10))
        }))
        send(AccessService.ACTION_NODES_START)
        // The range 0..100 holds 101 lines, so the walk keeps 101 of the 150 nodes.
        assertEquals((0..100).map { "Line $it." }, awaitResults().map { it.originText })
    }

    @Test
    fun theManifestDeclaresAnAccessibilityServiceThatReadsWindows() {
        // As the system finds and reads accessibility services.
        val found = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        val resolve = found.single { it.serviceInfo.name == AccessService::class.java.name }
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, resolve.serviceInfo.permission)
        val info = AccessibilityServiceInfo(resolve, app)
        // Both checks test a single bit of the flag words.
        assertTrue(info.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT != 0)
        assertTrue(info.eventTypes and AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != 0)
    }

    @Test
    fun connectUnbindRebindAndDestroyReportTheServiceState() {
        val states = ArrayList<Boolean>()
        val observer = Observer<Boolean> { states.add(it) }
        // observeForever delivers the current value at once, which is why the list is cleared
        // right after.
        SharedLiveData.liveData.observeForever(observer)
        states.clear()
        // Each transition must set the static flag, post exactly one matching broadcast and push
        // the same state to the live data.
        fun step(run: () -> Unit, running: Boolean, action: String) {
            broadcasts.clear()
            run()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(running, AccessService.isAccessibilityServiceRun)
            assertEquals(listOf(action), broadcasts.map { it.action })
            assertEquals(running, states.last())
        }
        step({ connect() }, true, AccessService.BROADCAST_ACTION_SERVICE_CONNECTED)
        // Returning true from onUnbind asks the system to call onRebind when a client binds again.
        step({ assertTrue(service.onUnbind(Intent())) }, false, AccessService.BROADCAST_ACTION_UN_BIND)
        step({ service.onRebind(Intent()) }, true, AccessService.BROADCAST_ACTION_RE_BIND)
        step({ service.onDestroy() }, false, AccessService.BROADCAST_ACTION_DESTROY)
        SharedLiveData.liveData.removeObserver(observer)
    }

    @Test
    fun aWindowChangeEventMakesTheNextCollectionReadTheActiveWindow() {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        val first = window("com.example.first", node("Good morning.", "android.widget.TextView", Rect(0, 300, 800, 380)))
        val second = window("com.example.second", node("Open the door.", "android.widget.TextView", Rect(0, 300, 800, 380)))
        shadowOf(service).setRootInActiveWindow(first)
        send(AccessService.ACTION_NODES_START)
        assertEquals("Buenos días.", awaitResults().single().translateResult)

        // Without an event the cached root is used, and its package change is broadcast only once.
        shadowOf(service).setRootInActiveWindow(second)
        // The cached root from the first collection is read again, even though the active window
        // has changed.
        send(AccessService.ACTION_DOWN)
        assertEquals("Good morning.", awaitResults().single().originText)
        assertEquals(listOf("com.example.first"), broadcasts.filter {
            it.action == AccessService.BROADCAST_ACTION_PACKAGE_CHANGED
        }.map { it.getStringExtra(AccessService.EXTRA_PACKAGE_NAME) })

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        // The event is handled asynchronously, so the test polls until the cache is dropped and
        // the event flag is set.
        await("the event") { (service.rootNodeInfo == null && service.isAccessibilityEvent).takeIf { it } }
        send(AccessService.ACTION_DOWN)
        assertEquals("Abierto la puerta.", awaitResults().single().translateResult)
        assertEquals("com.example.second", broadcasts.last().getStringExtra(AccessService.EXTRA_PACKAGE_NAME))
        // Collecting from the active window stores its root as the new cache.
        assertNotNull(service.rootNodeInfo)

        // ACTION_NODES_STOP drops the cache, so ACTION_DOWN reads the active window again.
        shadowOf(service).setRootInActiveWindow(first)
        send(AccessService.ACTION_NODES_STOP)
        await("the stop") { (service.rootNodeInfo == null).takeIf { it } }
        send(AccessService.ACTION_DOWN)
        assertEquals("Good morning.", awaitResults().single().originText)
        // Each command started one results screen, and the queue is now empty.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
