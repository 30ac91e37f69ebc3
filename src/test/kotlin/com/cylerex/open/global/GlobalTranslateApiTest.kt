/*
 * Robolectric tests that drive the GlobalTranslateApi singleton and check what reaches the host:
 * callback codes collected in order, started or stopped intents, log lines, the Google OCR flag
 * and the chosen interpolator. The singleton and its impl live for the whole JVM, so every test is
 * bracketed by destroy. tearDown also puts back the global switches and the stored languages, so
 * results don't depend on test order. Tests that use the API call init first, because destroy
 * drops the callback and the credentials.
 */
package com.cylerex.open.global

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import app.bitmap.ImageTextTranslator
import app.language.LanguageSettings
import app.log.LogConfig
import app.translate.TranslateApiImpl
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import logging.LogUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import overlay.createInterpolator
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Codes the callback got, in arrival order; assertions compare the whole list, so an extra or
     * missing call fails the test.
     */
    private val codes = ArrayList<Int>()
    /**
     * The message argument is ignored; only the codes are checked.
     */
    private val callback = ICallback { code, _ -> codes.add(code) }

    @Before
    fun setUp() {
        // Other test classes in the same JVM can leave the singleton initialised (HostExample
        // never calls destroy), so each test here starts from a destroyed instance.
        GlobalTranslateApi.destroy()
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.destroy()
        // Log, OCR and animation switches are global and survive destroy, so they are reset
        // whatever a test left; the interpolator test ends at -1, hence animation type 6 is set
        // back.
        GlobalTranslateApi.setLogEnable(true)
        GlobalTranslateApi.setGoogleOcrEnable(false)
        GlobalTranslateApi.animationType = 6
        // The instance outlives the test: give it back the languages a fresh one would pick.
        app.getSharedPreferences("default_key_value", Context.MODE_PRIVATE).edit().clear().commit()
        // The safe call covers tests that never called init, where impl is null.
        GlobalTranslateApi.impl?.initLanguages()
    }

    @Test
    fun initTakesTheFirstCredentialsUntilDestroyWhichKeepsTheInstance() {
        GlobalTranslateApi.init("key1", "secret1", callback)
        // A second init neither replaces the credentials nor the callback: appKey stays the first
        // key, and code 1 below reaches the first callback although null was passed here.
        GlobalTranslateApi.init("key2", "secret2", null)
        assertTrue(GlobalTranslateApi.isInit())
        assertEquals("key1", GlobalTranslateApi.appKey)
        assertEquals("secret1", GlobalTranslateApi.appSecret)
        GlobalTranslateApi.callback(1, "reaches the app")

        val impl = GlobalTranslateApi.impl
        // destroy clears the init state and the callback but keeps the impl object, which the
        // assertSame below checks; a later init reuses it with new credentials.
        GlobalTranslateApi.destroy()
        assertFalse(GlobalTranslateApi.isInit())
        // With no callback set, code 2 is dropped, so codes stays [1].
        GlobalTranslateApi.callback(2, "dropped with the callback")
        assertEquals(listOf(1), codes)

        GlobalTranslateApi.init("key2", "secret2", callback)
        assertSame(impl, GlobalTranslateApi.impl)
        assertEquals("key2", GlobalTranslateApi.appKey)
    }

    @Test
    fun languageTagsAreStoredAndOutliveTheInstance() {
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        assertEquals("en", GlobalTranslateApi.sourceLanguage)
        assertEquals("es", GlobalTranslateApi.targetLanguage)

        // A new TranslateApiImpl reads back en and es, so setLanguageTag stores the tags rather
        // than only setting fields on the current impl.
        val fresh = TranslateApiImpl()
        assertEquals("en", fresh.sourceLanguage)
        assertEquals("es", fresh.targetLanguage)
    }

    @Test
    fun defaultLanguagesComeFromTheDeviceLocaleWithTheEnAndAfRules() {
        val saved = Locale.getDefault()
        // Sets the JVM default locale, then builds a fresh impl and returns its (source, target)
        // pair.
        fun defaults(locale: Locale) = Locale.setDefault(locale).let {
            TranslateApiImpl().let { it.sourceLanguage to it.targetLanguage }
        }
        try {
            // Source follows the device language; the target defaults to en, or to af when the
            // source is already en.
            assertEquals("fr" to "en", defaults(Locale.FRENCH))
            assertEquals("en" to "af", defaults(Locale.ENGLISH))
            // An unsupported language such as xx gives the same pair as English.
            assertEquals("en" to "af", defaults(Locale("xx")))
            // A stored target equal to the device language moves the source: en target on an
            // English device gives source af, fr target on a French device gives source en.
            LanguageSettings.setTargetLanguageTag("en")
            assertEquals("af" to "en", defaults(Locale.ENGLISH))
            LanguageSettings.setTargetLanguageTag("fr")
            assertEquals("en" to "fr", defaults(Locale.FRENCH))
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(saved)
        }
    }

    @Test
    fun startReportsMissingKeyThenSecretThenPermissionAndGoesNoFurther() {
        // Overlay permission is denied, so the third attempt, with both credentials, fails on
        // permission.
        ShadowSettings.setCanDrawOverlays(false)
        // The checks run in order key, secret, permission: an empty key gives -102, key without
        // secret gives -103, then -100.
        GlobalTranslateApi.init("", "", callback)
        GlobalTranslateApi.startGlobalTranslate(app)
        // destroy is needed between attempts because init keeps the first credentials it receives.
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "", callback)
        GlobalTranslateApi.startGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.startGlobalTranslate(app)

        assertEquals(listOf(-102, -103, -100), codes)
        // Each failure returns before anything is launched.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startWithKeySecretAndPermissionReachesTheCaptureRoute() {
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.startGlobalTranslate(app)

        // No translator app, no accessibility, no screenshot under Robolectric: media projection is asked for.
        val started = await { shadowOf(app).nextStartedActivity }
        // The launch is asynchronous, so await idles the main looper until the intent shows up; an
        // empty codes list means no error was reported.
        assertEquals(ProjectionPermissionActivity::class.java.name, started.component?.className)
        assertTrue(codes.isEmpty())
    }

    @Test
    fun stopRunsOnlyOnTheMainThread() {
        GlobalTranslateApi.init("key", "secret", callback)
        var offMain: Boolean? = null
        // On a worker thread stop returns false and stops no service.
        Thread { offMain = GlobalTranslateApi.stopGlobalTranslate(app) }.apply { start(); join() }
        assertEquals(false, offMain)
        assertNull(shadowOf(app).nextStoppedService)

        // On the test thread, which is Robolectric's main thread, it returns true and stops
        // MediaProjectionService.
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertEquals(MediaProjectionService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun logSwitchGatesBothLoggersButNotErrors() {
        // With logging off, info from both LogConfig.Logger and LogUtil is dropped while error
        // still goes out; tags get the Hi-GT_ prefix, so the shadow log is read under
        // Hi-GT_ApiTest.
        GlobalTranslateApi.setLogEnable(false)
        LogConfig.Logger.info("ApiTest", "hidden")
        LogUtil.info("ApiTest", "hidden too", null)
        LogUtil.error("ApiTest", "error", null)
        GlobalTranslateApi.setLogEnable(true)
        LogUtil.info("ApiTest", "shown", null)

        assertEquals(listOf("error", "shown"), ShadowLog.getLogsForTag("Hi-GT_ApiTest").map { it.msg })
    }

    @Test
    fun googleOcrSwitchReachesTheRecognizerOnTheNextRecognition() {
        GlobalTranslateApi.init("key", "secret")
        val translator = ImageTextTranslator(app)
        // A 64x64 blank frame is enough: only the flag the recognizer sees is checked, not any
        // recognised text.
        val blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)

        GlobalTranslateApi.setGoogleOcrEnable(true)
        // The switch reaches googleOcrEnabled only through a recognition call, so each change is
        // followed by recognizeText before the flag is read.
        translator.recognizeText(blank, "en")
        assertTrue(com.hiservice.textrecognize.googleOcrEnabled)

        GlobalTranslateApi.setGoogleOcrEnable(false)
        translator.recognizeText(blank, "en")
        assertFalse(com.hiservice.textrecognize.googleOcrEnabled)
    }

    @Test
    fun animationTypePicksTheInterpolatorModuloEight() {
        // 5 gives BounceInterpolator; 10 wraps modulo 8 to 2, which must be exactly
        // AccelerateInterpolator (the class is compared, not instanceof); -1 gives
        // LinearInterpolator.
        GlobalTranslateApi.setAnimationType(5)
        assertTrue(createInterpolator() is BounceInterpolator)
        GlobalTranslateApi.setAnimationType(10)
        assertEquals(AccelerateInterpolator::class.java, createInterpolator().javaClass)
        GlobalTranslateApi.setAnimationType(-1)
        assertTrue(createInterpolator() is LinearInterpolator)
    }

    private fun <T> await(get: () -> T?): T {
        // Up to 300 rounds, 100 ms apart (about 30 s). Each round first runs the work queued on
        // Robolectric's paused main looper, then returns the first non-null value; the return
        // inside the inline lambda leaves await itself.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("nothing arrived in 30 s")
    }
}
