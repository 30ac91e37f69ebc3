/*
 * Holds the settings for a global screen translation session, namely the keys, caller package,
 * language pair and callback, and runs one translation per call. startTranslate checks the keys
 * and overlay permission, then either starts the accessibility overlay or captures the screen and
 * passes the bitmap to an ImageTextTranslator. Capture tries a vendor helper, then hidden
 * SurfaceControl calls chosen by SDK level, and finally media projection, stopping at the first
 * bitmap. Errors reach the caller through notifyCallback, and the language pair is resolved once
 * at construction.
 */
package app.translate.api

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import rendania.AidlServiceUtils
import rendania.CallbackConnection
import app.language.LanguageRepository
import app.ocr.ImageTextTranslator
import app.ocr.ReflectUtil
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import com.cylerex.translate.kv.KeyValue
import display.DisplayUtil
import logging.LogUtil
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import permission.OverlayPermission

class ApiImpl {
    /**
     * Three worker threads. startTranslate sends capture work here only when it is called on the
     * main thread, because capture and translateBitmap (marked WorkerThread) block.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * When set, notifyCallback delivers through this callback and skips the binder fallback.
     */
    var callback: ICallback? = null
    /**
     * Held weakly so this object does not keep a Context alive. Once the context is cleared, or if
     * it was never set, the fallback in notifyCallback does nothing.
     */
    var contextRef: WeakReference<Context>? = null

    /**
     * Package that notifyCallback binds to when no in-process callback is registered.
     */
    var packageName: String? = null

    /**
     * startTranslate requires this and appSecret to be non-empty. A null or empty key is reported
     * as -102, and a null or empty secret as -103.
     */
    var appKey: String? = null
    var appSecret: String? = null

    var sourceLanguage: String? = null
    var targetLanguage: String? = null

    var flags: Int = 0

    var enabled: Boolean = false

    /**
     * Created on the first translateBitmap call and reused after that.
     */
    var bitmapTranslator: ImageTextTranslator? = null

    /**
     * Languages are resolved only here, so later changes to stored preferences take effect only if
     * initLanguages is called again.
     */
    init {
        initLanguages()
    }

    /**
     * Exactly one delivery path is used: the registered callback, or else a binding to packageName
     * that carries code and msg in a CallbackConnection. With neither a callback nor a live
     * context, the message is dropped.
     */
    fun notifyCallback(code: Int, msg: String?) {
        if (callback != null) {
            callback?.callback(code, msg)
            return
        }
        contextRef?.get()?.let {
            Log.e("Hi-GT_AIDLService", "callback:code:$code, msg:$msg, pkg:$packageName", null)
            AidlServiceUtils.bindService(
                it, packageName, null, CallbackConnection(code, msg, null)
            )
        }
    }

    @WorkerThread
    fun translateBitmap(context: Context, bitmap: Bitmap): Int {
        if (bitmapTranslator == null) {
            bitmapTranslator = ImageTextTranslator(context)
        }
        // Returns the translator's result, or 1 if the translator is still null.
        return bitmapTranslator?.parseBitmap(context, bitmap) ?: 1
    }

    /**
     * Each language comes first from GlobalTranslateApi, then from the stored preference (skipped
     * under monkey testing), then from the device locale. For example, with nothing stored, locale
     * "en" gives source "en" and target "af", and locale "fr" gives source "fr" and target "en".
     */
    fun initLanguages() {
        // Monkey test runs ignore the stored preference.
        sourceLanguage = GlobalTranslateApi.getSourceLanguage().takeIf {
            !it.isNullOrEmpty()
        } ?: (if (ActivityManager.isUserAMonkey()) {
            ""
        } else {
            KeyValue.defaultSharedPrefer()?.getString("KEY_LANGUAGE_FROM", "")
        }).takeIf { !it.isNullOrEmpty() }

        targetLanguage = GlobalTranslateApi.getTargetLanguage().takeIf {
            !it.isNullOrEmpty()
        } ?: (if (ActivityManager.isUserAMonkey()) {
            ""
        } else {
            KeyValue.defaultSharedPrefer()?.getString("KEY_LANGUAGE_TO", "")
        }).takeIf { !it.isNullOrEmpty() }

        // Declared as var because the steps below may replace it with "en" when the locale is not
        // in a supported list.
        var locale = Locale.getDefault().language.let {
            if (it == "zh-CN" || it == "zh-TW") {
                "zh"
            } else {
                it
            }
        }
        // The source is chosen so it differs from a target that is already set. With target "fr"
        // and locale "fr", the source becomes "en". With target "en" and locale "en", it becomes
        // "af".
        if (sourceLanguage.isNullOrEmpty()) {
            if (!LanguageRepository.sourceLanguages
                    .contains(locale)
            ) {
                locale = "en"
            }
            sourceLanguage = if (targetLanguage.isNullOrEmpty() || targetLanguage != locale) {
                locale
            } else if (targetLanguage == "en") {
                "af"
            } else {
                "en"
            }
        }
        // This reuses locale, which the source step may already have changed to "en". If locale
        // matches the source, the target becomes "en", or "af" when the source is itself "en". For
        // example, locale "de" with source "de" gives target "en".
        if (targetLanguage.isNullOrEmpty()) {
            if (!LanguageRepository.targetLanguages
                    .contains(locale)
            ) {
                locale = "en"
            }
            if (locale == sourceLanguage) {
                locale = if (locale == sourceLanguage && sourceLanguage == "en") {
                    "af"
                } else {
                    "en"
                }
            }
            targetLanguage = locale
        }
    }

    fun startTranslate(context: Context) {
        // Checks run in this order, and only the first failure is reported: missing key (-102),
        // missing secret (-103), then missing overlay permission (-100).
        val disable: Boolean = if (appKey.isNullOrEmpty()) {
            notifyCallback(
                -102,
                "Please call GlobalTranslateApi.init() first!"
            )
            true
        } else if (appSecret.isNullOrEmpty()) {
            notifyCallback(
                -103,
                "Please call GlobalTranslateApi.init() first!"
            )
            true
        } else if (!OverlayPermission.hasOverlayPermission(context)) {
            notifyCallback(
                -100,
                "Please open android.permission.SYSTEM_ALERT_WINDOW first."
            )
            true
        } else {
            false
        }

        if (LogUtil.isDebug) {
            Log.i("Hi-GT_ApiImpl", "startServiceForStartMultiNodes.disable:$disable", null)
        }
        if (disable) {
            Log.e("Hi-GT_ApiImpl", "startServiceForStartMultiNodes.disable:$disable", null)
            return
        }

        // When the accessibility service is enabled, the overlay handles the work and no capture
        // happens here.
        if (OverlayPermission.isAccessServiceEnabled(context)) {
            AccessService.startOverlay(context)
        } else {
            // Calls made on the main thread are moved to the executor so capture and OCR do not
            // block the UI. Calls already on a background thread run inline.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                executor.submit {
                    doInBackground(context)
                }
            } else {
                doInBackground(context)
            }
        }
    }

    /**
     * Each capture source is tried in turn, and the first bitmap obtained is translated. The
     * return value of translateBitmap is ignored.
     */
    fun doInBackground(context: Context) {
        var bitmap = screenshotSmartPanel(context)
        if (bitmap != null) {
            translateBitmap(context, bitmap)
            return
        }
        // Q and later use the DisplayCaptureArgs path. Older releases use the screenshot(int, int)
        // path.
        bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            screenshotQ(context)
        } else {
            screenshotLow(context)
        }
        if (bitmap != null) {
            translateBitmap(context, bitmap)
            return
        }
        // No system screenshot available, fall back to media projection.
        doWithScreenShotUser(context)
    }

    /**
     * Loads a vendor helper class by reflection, calls its static getInstance, then calls
     * takeScreenshot(Context, Rect) with the full screen rect. Returns null if the class or either
     * method is missing, the call throws, or the result is not a Bitmap.
     */
    private fun screenshotSmartPanel(context: Context): Bitmap? {
        var bitmap: Bitmap? = null
        val clazz = try {
            Class.forName("com.transsion.smartpanel.utils.ScreenshotHelper")
        } catch (e: ClassNotFoundException) {
            // A missing class is logged only when running inside the package named here. Elsewhere
            // the method returns null without logging.
            if (context.packageName == "com.transsion.smartpanel") {
                e.printStackTrace()
                Log.e("Hi-GT_screen", "ClassNotFoundException.", e)
                Log.e("Hi-GT_screen", "screenshotSmartPanel, ScreenshotHelper is null.", null)
            }
            null
        }
        if (clazz != null) {
            val m1 = ReflectUtil.getMethod(clazz, "getInstance")
            if (m1 == null) {
                Log.e("Hi-GT_screen", "screenshotSmartPanel, getInstance is null.", null)
            } else {
                val m2 = ReflectUtil.getMethod(clazz, "takeScreenshot",
                    Context::class.java, Rect::class.java)
                if (m2 == null) {
                    Log.e("Hi-GT_screen", "screenshotSmartPanel, takeScreenshot is null.", null)
                } else {
                    try {
                        val instance = m1.invoke(null)
                        val bmObj = m2.invoke(instance, context, ReflectUtil.getScreenRect(context))
                        if (LogUtil.isDebug) {
                            Log.i("Hi-GT_screen", "screenshotSmartPanel, bmObj is Bitmap:${bmObj is Bitmap}", null)
                        }
                        if (bmObj is Bitmap) {
                            bitmap = bmObj
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("Hi-GT_screen", "invoke failed.", e)
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * Uses hidden SurfaceControl calls: get a display token, build DisplayCaptureArgs sized to the
     * display with identity transform, call captureDisplay, then convert the result with asBitmap.
     * Any missing step yields null, which lets doInBackground fall through to media projection.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun screenshotQ(context: Context): Bitmap? {
        var bitmap: Bitmap? = null
        val width = DisplayUtil.getWidth(context)
        val height = DisplayUtil.getHeight(context)
        var cls: Class<*>? = null
        try {
            cls = Class.forName("android.view.SurfaceControl")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_screen", "screenshotQ, cls:" + (cls != null), null)
        }
        var method: Method?
        var token: IBinder? = null
        method = ReflectUtil.getMethod(cls, "getPhysicalDisplayIds")
        var ids: LongArray? = null
        method?.let {
            try {
                val d = it.invoke(null)
                if (d is LongArray && d.isNotEmpty()) {
                    ids = d
                }
            } catch (e: ReflectiveOperationException) {
                e.printStackTrace()
            }
        }
        // Uses the first physical display id. If the list is missing or empty, id 0 is used.
        val id = ids?.get(0) ?: 0L
        method = ReflectUtil.getMethod(cls, "getPhysicalDisplayToken", java.lang.Long.TYPE)
        try {
            token = method?.invoke(null, id)?.takeIf { it is IBinder } as? IBinder
        } catch (e: ReflectiveOperationException) {
            e.printStackTrace()
        }
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_screen", "getDisplayToken, getPhysicalDisplayToken:" + (token != null), null)
        }
        // Token lookups run in order, each only if the previous one returned nothing: physical
        // display token, then createDisplay, then getInternalDisplayToken.
        if (token == null) {
            method = ReflectUtil.getMethod(cls, "createDisplay",
                String::class.java, java.lang.Boolean.TYPE)
            // The boolean passed to createDisplay is true up to SDK R and false on later releases.
            val secure = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
            try {
                token = method?.invoke(null, "scrcpy", secure)?.takeIf { it is IBinder } as? IBinder
            } catch (e: ReflectiveOperationException) {
                e.printStackTrace()
            }
            if (LogUtil.isDebug) {
                Log.i("Hi-GT_screen", "getDisplayToken, createDisplay:" + (token != null), null)
            }
        }
        if (token == null) {
            method = ReflectUtil.getMethod(cls, "getInternalDisplayToken")
            try {
                token = method?.invoke(null)?.takeIf { it is IBinder } as? IBinder
            } catch (e: ReflectiveOperationException) {
                e.printStackTrace()
            }
            if (LogUtil.isDebug) {
                Log.i("Hi-GT_screen", "getDisplayToken, getInternalDisplayToken:" + (token != null), null)
            }
        }
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_screen", "screenshotQ, getDisplayToken:" + (token != null), null)
        }
        if (token != null) {
            var captureArgs: Any? = null
            try {
                // Each builder setter is applied only if it is found. If build is missing,
                // captureArgs stays null and no capture is attempted.
                val b = Class.forName("android.view.SurfaceControl\$DisplayCaptureArgs\$Builder")
                val builder = b.getConstructor(IBinder::class.java).newInstance(token)
                method = ReflectUtil.getMethod(b, "setSize", Integer.TYPE, Integer.TYPE)
                if (method != null) {
                    method.invoke(builder, width, height)
                }
                method = ReflectUtil.getMethod(b, "setUseIdentityTransform", java.lang.Boolean.TYPE)
                if (method != null) {
                    method.invoke(builder, true)
                }
                method = ReflectUtil.getMethod(b, "build")
                if (method != null) {
                    captureArgs = method.invoke(builder)
                }
            } catch (e: ReflectiveOperationException) {
                e.printStackTrace()
            }
            if (LogUtil.isDebug) {
                Log.i("Hi-GT_screen", "screenshotQ, createBuilder:" + (captureArgs != null), null)
            }
            if (captureArgs != null) {
                val captureArgsClazz: Class<*> = captureArgs.javaClass
                // The parameter type comes from the runtime class of the built object, so the
                // lookup matches whatever class build returned.
                method = ReflectUtil.getMethod(cls, "captureDisplay", captureArgsClazz)
                var captureResult: Any? = null
                if (method != null) {
                    try {
                        captureResult = method.invoke(null, captureArgs)
                    } catch (e: ReflectiveOperationException) {
                        e.printStackTrace()
                    }
                }
                if (LogUtil.isDebug) {
                    Log.i("Hi-GT_screen", "screenshotQ, captureDisplay:" + (captureResult != null), null)
                }
                if (captureResult != null) {
                    try {
                        method = ReflectUtil.getMethod(captureResult.javaClass, "asBitmap")
                        bitmap = method?.invoke(captureResult)?.takeIf { it is Bitmap } as? Bitmap
                    } catch (e: ReflectiveOperationException) {
                        e.printStackTrace()
                    }
                    if (LogUtil.isDebug) {
                        Log.i("Hi-GT_screen", "screenshotQ, asBitmap:" + (bitmap != null), null)
                    }
                }
            }
        }
        // Marks the captured bitmap as opaque before it is returned for translation.
        bitmap?.setHasAlpha(false)
        return bitmap
    }

    /**
     * Calls the static SurfaceControl.screenshot(int, int) with the display size. Returns null if
     * the method is missing, the call throws, or the result is not a Bitmap.
     */
    private fun screenshotLow(context: Context): Bitmap? {
        var bitmap: Bitmap? = null
        val width = DisplayUtil.getWidth(context)
        val height = DisplayUtil.getHeight(context)
        var cls: Class<*>? = null
        try {
            cls = Class.forName("android.view.SurfaceControl")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_screen", "screenshotLow, cls:" + (cls != null), null)
        }
        val method: Method? = ReflectUtil.getMethod(cls, "screenshot",
            Integer.TYPE, Integer.TYPE)
        if (LogUtil.isDebug) {
            Log.i("Hi-GT_screen", "screenshotLow, method:" + (method != null), null)
        }
        if (method != null) {
            // setAccessible lets invoke run even if the method is not public.
            method.isAccessible = true
            try {
                val bmObj = method.invoke(null, width, height)
                if (LogUtil.isDebug) {
                    Log.i("Hi-GT_screen", "screenshotLow, bmObj:" + (bmObj != null), null)
                }
                if (bmObj is Bitmap) {
                    bitmap = bmObj
                }
            } catch (e: ReflectiveOperationException) {
                e.printStackTrace()
            }
        }
        bitmap?.setHasAlpha(false)
        return bitmap
    }

    /**
     * If the projection service is already running, it is asked for a snapshot through an intent
     * limited to this package. Otherwise the permission activity is opened so the user can grant
     * capture.
     */
    private fun doWithScreenShotUser(context: Context) {
        LogUtil.info("doWithScreenShotUser.")
        if (MediaProjectionService.isRunning) {
            val projection = Intent(context, MediaProjectionService::class.java)
            projection.action = "action_capture_snapshot"
            projection.setPackage(context.packageName)
            context.startService(projection)
        } else {
            val projection = Intent(context, ProjectionPermissionActivity::class.java)
            // NEW_TASK is needed because the context passed in may not be an Activity.
            projection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(projection)
        }
    }
}
