/*
 * Tests the hand-off between this app and a translator app's exported FullTranslateService, with
 * both sides in one process. servingSide creates the service from bind extras, which also
 * initialises GlobalTranslateApi, and returns its binder. install registers a package that
 * declares the service, and points bind intents for that package's "<package>.overlay" action at
 * that binder. Results that reach the ICallback are collected as code and message pairs.
 */
package app.translate.connection

import aidl.TranslationService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.overlay.aidl.FullTranslateService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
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
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class TranslateServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val results = ArrayList<Pair<Int, String?>>()
    private val callback = ICallback { code, message -> results.add(code to message) }

    @Before
    fun setUp() {
        // Destroyed before and after each test, so an instance from another test or from
        // servingSide never carries over.
        GlobalTranslateApi.destroy()
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.destroy()
        // projecting is a static flag; clearing it keeps later tests from seeing an active
        // projection.
        MediaProjectionService.projecting = false
    }

    /** "The serving side": what the translator app's FullTranslateService hands out when bound as the library binds it. */
    private fun servingSide(referrer: String): IBinder {
        // The extras the bind carries: key, secret and, under "referrener", the package to report
        // back to.
        val intent = Intent().putExtra("app_key", "key").putExtra("app_secret", "secret").putExtra("referrener", referrer)
        return Robolectric.buildService(FullTranslateService::class.java, intent).create().get().onBind(intent)
    }

    private fun install(pkg: String, binder: IBinder?, exported: Boolean = true) {
        val service = ServiceInfo().apply {
            name = FullTranslateService::class.java.name
            packageName = pkg
            // A non-exported service is treated as absent by start, as the second test shows.
            this.exported = exported
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            services = arrayOf(service)
        })
        // With no binder, only the package is installed, so a bind to it is recorded but reaches
        // nothing.
        binder?.let {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setPackage(pkg).setAction("$pkg.overlay"), ComponentName(pkg, service.name), it
            )
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun remoteStartRunsOnTheServingSideAndItsSuccessReachesTheRetryCallback() {
        ShadowSettings.setCanDrawOverlays(true)
        // With a projection running, the serving side can capture at once.
        MediaProjectionService.projecting = true
        GlobalTranslateApi.init("key", "secret", callback)
        install(TRANSLATOR, servingSide(app.packageName))
        val impl = GlobalTranslateApi.impl!!
        // Read before start, so only this start's increments are compared.
        val retries = impl.retryCount

        GlobalTranslateApi.startGlobalTranslate(app)
        // Robolectric records the bind as a started-service intent.
        val bind = shadowOf(app).nextStartedService
        assertEquals("$TRANSLATOR.overlay", bind.action)
        assertEquals(TRANSLATOR, bind.`package`)
        assertEquals(listOf("key", "secret", app.packageName),
            listOf("app_key", "app_secret", "referrener").map { bind.getStringExtra(it) })

        // The serving side is the translator app, which runs the work itself rather than binding again.
        shadowOf(app.packageManager).deletePackage(TRANSLATOR)
        idle()
        // Waits for the capture request that the serving side starts.
        val capture = await { shadowOf(app).nextStartedService }
        assertEquals("action_capture_snapshot", capture.action)
        // One for the serving side's own local retry, one for the success reported back to the caller.
        assertEquals(retries + 2, impl.retryCount)
        // No error reached the host callback.
        assertTrue(results.isEmpty())
    }

    @Test
    fun withoutTheExportedServiceOrWithoutOverlayPermissionTheRetryRunsHere() {
        ShadowSettings.setCanDrawOverlays(false)
        GlobalTranslateApi.init("key", "secret", callback)
        val binder = servingSide(app.packageName)
        // Not exported: start sends no bind and reports -100 right away.
        install(TRANSLATOR, binder, exported = false)
        GlobalTranslateApi.startGlobalTranslate(app)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(-100), results.map { it.first })

        // Now exported, so start binds. Without overlay permission, a second -100 follows.
        install(TRANSLATOR, binder)
        GlobalTranslateApi.startGlobalTranslate(app)
        // The second result comes through the binder, so it only arrives after the main looper
        // idles.
        assertEquals(1, results.size)
        idle()
        assertEquals(listOf(-100, -100), results.map { it.first })
    }

    @Test
    fun remoteStopStopsAndDestroysTheServingSide() {
        GlobalTranslateApi.init("key", "secret", callback)
        install(TRANSLATOR, servingSide(app.packageName))

        // Stop succeeds at once, but the instance stays initialised until the serving side acts.
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertTrue(GlobalTranslateApi.isInit())
        // Removed as in the first test, so the serving side handles the stop itself.
        shadowOf(app.packageManager).deletePackage(TRANSLATOR)
        idle()
        // The serving side's destroy reaches the same GlobalTranslateApi, so it is no longer
        // initialised.
        assertFalse(GlobalTranslateApi.isInit())
    }

    @Test
    fun sendCallbackDeliversCodeAndMessageToTheServingSidesCallback() {
        GlobalTranslateApi.init("key", "secret", callback)
        install(HOST, servingSide(app.packageName))

        app.sendCallback(-103, "no secret", HOST)
        idle()
        // The serving side shares the process's GlobalTranslateApi callback, so the pair lands in
        // results unchanged.
        assertEquals(listOf(-103 to "no secret"), results)
    }

    @Test
    fun fullTranslateServiceInitialisesTheApiFromTheBindExtras() {
        ShadowSettings.setCanDrawOverlays(true)
        // Installed without a binder, so only the bind that follows is checked.
        install(HOST, null)
        val binder = TranslationService.Stub.asInterface(servingSide(HOST))
        assertTrue(GlobalTranslateApi.isInit())
        assertEquals("key", GlobalTranslateApi.appKey)
        assertEquals("secret", GlobalTranslateApi.appSecret)
        assertTrue(binder.hasOverlayPermission())
        // No projection is running yet.
        assertFalse(binder.isProjectionReady())
        // Results with no app callback go back to the referrer.
        GlobalTranslateApi.callback(-100, "no overlay")
        assertEquals("$HOST.overlay", shadowOf(app).nextStartedService.action)

        MediaProjectionService.projecting = true
        assertTrue(binder.isProjectionReady())
        MediaProjectionService.projecting = false
        // A referrer listed in SelfCapturingPackages counts as ready without any projection.
        assertTrue(TranslationService.Stub.asInterface(servingSide("com.transsion.smartpanel")).isProjectionReady())
    }

    private fun <T> await(get: () -> T?): T {
        // 300 rounds of 100 ms, idling each time, give the 30 s named in the message.
        repeat(300) {
            idle()
            get()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("nothing arrived in 30 s")
    }

    private companion object {
        const val TRANSLATOR = "com.zaz.translate"
        const val HOST = "com.example.host"
    }
}
