/*
 * Holds the state behind the global translation entry points and sends a start request either to
 * an overlay service or to screenshot-based image translation. Callers set the credentials,
 * callback, languages and the Google OCR flag from outside. startTranslateWithRetry asks the
 * connection layer to start and falls back to startTranslateService on an unanswered failure.
 * startTranslateService checks the key, the secret and the overlay permission, and reports the
 * first problem through notifyResult. It then starts AccessService, or captures a screenshot and
 * hands it to an ImageTextTranslator created on first use. stopTranslate tears down the
 * connection, the overlay, the projection and the translator, in that order.
 */
package app.translate

import app.access.canDrawOverlays
import app.access.canShowOverlay
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.annotation.WorkerThread
import app.bitmap.ImageTextTranslator
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.media.projection.ui.RetryCallback
import com.cylerex.inner.media.projection.ui.TranslateCallback
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi.ERROR_CODE_APP_KEY
import com.cylerex.open.global.GlobalTranslateApi.ERROR_CODE_APP_SECRET
import com.cylerex.open.global.GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE
import com.cylerex.open.global.ICallback
import app.translate.TranslateCallback as PermissionCallback
import app.translate.connection.sendCallback
import app.translate.connection.startTranslate
import app.translate.connection.stopTranslate
import app.language.LanguageSettings
import app.log.LogConfig.Logger
import app.language.picker.LanguageCodes
import app.screenshot.ScreenshotCapture
import app.statusbar.requestCaptureSnapshot
import app.statusbar.stopMediaProjection
import app.theme.ActivityThemeHelper
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class TranslateApiImpl {

    // AppKey
    var appKey: String? = null

    // AppSecret
    var appSecret: String? = null

    // 回调
    var callback: ICallback? = null

    // 源语言
    var sourceLanguage: String? = null

    // 目标语言
    var targetLanguage: String? = null

    // 翻译接口（非api） 图片翻译
    private var translator: ImageTextTranslator? = null

    // 重试计数
    var retryCount = 0

    // Connection Callback
    var pendingMessage: String? = null

    // Weak Reference of Context
    var contextRef: WeakReference<Context>? = null

    // 用户开启或者关闭Google Ocr
    var googleOcrEnabled = false

    // 线程池
    val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Runs on construction, so sourceLanguage and targetLanguage are already filled when
     * GlobalTranslateApi first reads them.
     */
    init {
        // 初始化为缓存的语言
        initLanguages()
    }

    /**
     * 设置授权作用域，并支持回调
     */
    fun setCredentialsWithCallback(key: String, secret: String, callback: ICallback?) {
        this.appKey = key
        this.appSecret = secret
        this.callback = callback
    }

    /**
     * 直接设置授权作用域
     */
    fun setCredentials(key: String, secret: String) {
        this.appKey = key
        this.appSecret = secret
    }

    /**
     * 设置回调的context和pendingMessage
     */
    fun setCallbackContext(context: Context, pendingMessage: String?) {
        this.pendingMessage = pendingMessage
        // Held weakly so that this long-lived object does not keep the context alive; notifyResult
        // uses it only when no ICallback is registered.
        contextRef = WeakReference(context)
    }

    /**
     * 用户注册回调
     */
    fun notifyResult(code: Int, message: String?) {
        // A registered ICallback takes priority. Otherwise the result goes through the context's
        // sendCallback together with pendingMessage. If the callback is absent and the context has
        // been collected, the result is dropped.
        if (callback != null) {
            callback?.callback(code, message)
        } else {
            contextRef?.get()?.let {
                it.sendCallback(code, message, pendingMessage)
            }
        }
    }

    /**
     * 开启翻译服务, 半截失败，要重试一次
     */
    fun startTranslateWithRetry(context: Context) = context.startTranslate(
        object : PermissionCallback {

            // Snapshot of retryCount taken when this callback object is created. Example:
            // retryCount is 0 and the first result is a failure, so the count becomes 1 and the
            // service fallback runs once. A second failure on the same callback sees 0 != 1 and
            // does nothing. A success also bumps the count, which blocks any later fallback from
            // this callback.
            val initialRetry: Int = retryCount
            override fun onResult(success: Boolean) {
                Logger.info("Api", "startGlobalTranslate. ht result success:$success")
                if (success) {
                    retryCount++
                } else if (initialRetry == retryCount && !success) {
                    retryCount++
                    startTranslateService(context.applicationContext)
                }
            }
        }
    )

    /**
     * 图片翻译
     */
    @WorkerThread
    fun translateBitmap(context: Context, bitmap: Bitmap): Int {
        // Created on first use and reused by both translate methods until stopTranslate destroys
        // it and clears the field.
        if (translator == null) {
            translator = ImageTextTranslator(context)
        }
        // Yields 1 only if translator reads null here, for example after stopTranslate has cleared
        // it in between.
        return translator?.parseBitmap(context, bitmap) ?: 1
    }

    fun getTranslator() = translator

    /**
     * 文本翻译
     */
    fun translateTexts(
        context: Context, texts: ArrayList<String>, toLanguageCode: String
    ): Array<String>? {
        if (translator == null) {
            translator = ImageTextTranslator(context)
        }
        return translator?.translateTexts(texts, "", toLanguageCode)
    }

    fun isGoogleOcrEnabled() = googleOcrEnabled

    /**
     * 设置翻译语言
     */
    fun initLanguages() {
        sourceLanguage = LanguageSettings.getDefaultSourceLanguage()
        targetLanguage = LanguageSettings.getDefaultTargetLanguage()
        // Only the two listed Chinese forms are collapsed to "zh"; every other language code
        // passes through unchanged.
        val cachedSystemLanguage = Locale.getDefault().language
        var systemLanguage = when (cachedSystemLanguage) {
            "zh-CN", "zh-TW" -> "zh"
            else -> cachedSystemLanguage
        }

        // Example for an unset source: with system "de" in the source list and target "de", the
        // source becomes "en". With system "en" and target "en", it becomes "af". With target
        // unset, it becomes "de".
        if (sourceLanguage.isNullOrEmpty()) {
            // 如果没有设置源语言
            // 检查系统语言 如果在源翻译列表 设置为系统语言 不在列表-> 设置英文吧
            // 但是如果目标语言设置了系统语言，需要给个英文或者南非荷兰语(af)
            if (!LanguageCodes.sourceLanguages().contains(systemLanguage)) {
                systemLanguage = "en"
            }
            sourceLanguage = when {
                targetLanguage.isNullOrEmpty() || targetLanguage != systemLanguage -> systemLanguage
                targetLanguage == "en" ->
                    "af"
                else -> "en"
            }
        }
        // Runs after the source block, which may already have turned systemLanguage into "en".
        // Example: source "en" and system "en" give "af"; source "ja" and system "ja" give "en";
        // source "ja" and system "ko" give "ko" if "ko" is in the target list, otherwise "en".
        if (targetLanguage.isNullOrEmpty()) {
            // 如果没有设置目标语言
            // 检查系统语言 如果在目标翻译列表 设置为系统语言 不在列表-> 设置英文吧
            // 如果跟源语言一样，那设置一个南非荷兰语(af)吧，或者英文
            if (!LanguageCodes.targetLanguages().contains(systemLanguage)) {
                systemLanguage = "en"
            }
            targetLanguage = when {
                systemLanguage != sourceLanguage -> systemLanguage
                systemLanguage == sourceLanguage && sourceLanguage == "en" ->
                    "af"
                else -> "en"
            }
        }
    }

    /**
     * 开启事件转发、悬浮窗
     */
    fun startTranslateService(context: Context) {
        // 检查永久失败的条件
        var disabled = false
        // The checks run in order key, secret, permission, so only the first missing item is
        // reported.
        if (appKey.isNullOrEmpty()) {
            // 未设置appKey
            disabled = true
            notifyResult(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
        } else if (appSecret.isNullOrEmpty()) {
            // 未设置appSecret
            disabled = true
            notifyResult(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
        } else if (!context.canDrawOverlays()) {
            // 未获得SYSTEM_ALERT_WINDOW权限
            disabled = true
            notifyResult(
                ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE,
                "Please open android.permission.SYSTEM_ALERT_WINDOW first."
            )
        }
        Logger.info("ApiImpl","startServiceForStartMultiNodes.disable:$disabled")
        // On any of these failures nothing is started, and the caller learns why only through
        // notifyResult.
        if (disabled) { // 检查永久失败的条件
            Logger.error("ApiImpl","startServiceForStartMultiNodes.disable:$disabled")
            return
        }
        if (context.canShowOverlay()) {
            // 如果可以显示悬浮窗
            AccessService.startServiceForStartMultiNodes(context)
        } else {
            // 如果不能显示悬浮窗 截图翻译
            if (Looper.getMainLooper() == Looper.myLooper()) { //在主线程，放到线程池执行
                executor.submit {
                    // A null screenshot switches to the media-projection path in
                    // doWithScreenShotUser.
                    ScreenshotCapture.captureScreenshot(context)?.let {
                            bitmap -> translateBitmap(context, bitmap)
                    } ?: let {
                        doWithScreenShotUser(context)
                    }
                }
            } else {
                ScreenshotCapture.captureScreenshot(context)?.let {
                        bitmap -> translateBitmap(context, bitmap)
                } ?: let {
                    doWithScreenShotUser(context)
                }
            }
        }
    }

    /**
     * Reuses a running media projection by requesting a snapshot. Otherwise it opens the
     * permission activity. FLAG_ACTIVITY_NEW_TASK is needed because the context may be an
     * application context rather than an Activity.
     */
    private fun doWithScreenShotUser(context: Context) {
        Logger.info("doWithScreenShotUser.")
        // 如果截屏失败 使用MediaProjectionManager来自己截屏
        // 如果现在正在截屏 那就发截屏广播
        if (MediaProjectionService.isProjecting()) {
            context.requestCaptureSnapshot()
        } else {
            // 如果没有截图权限 就申请
            context.startActivity(
                Intent(
                    context,
                    ProjectionPermissionActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 停止Ocr, 翻译服务
     */
    fun stopTranslate(context: Context) {
        Logger.info("stopGlobalTranslate")
        // Stops in order: connection, overlay, media projection, then the translator.
        context.stopTranslate()
        ActivityThemeHelper.dismissOverlay(context)

        // 断开屏幕截图服务
        context.stopMediaProjection()
        translator?.let {
            it.destroy()
            // Clearing the field makes the next translate call build a fresh translator instead of
            // using a destroyed one.
            translator = null
        }
    }

    /**
     * 供ProjectionPermissionActivity接口调用
     */
    @WorkerThread
    fun translateWithListenerUi(listener: TranslateCallback?) {
        // A null listener throws here. retry() is always signalled first, and onResult(false,
        // null) follows when no translator exists yet.
        listener!!.retry()
        translator?.let { it.reTranslate(listener) }
            ?: listener.onResult(false, null)
    }

    /**
     * 供ProjectionPermissionActivity接口调用
     */
    @WorkerThread
    fun translateWithListenerUi(listener: RetryCallback?) {
        // Same flow as the TranslateCallback overload, for a RetryCallback listener.
        listener!!.retry()
        translator?.let { it.reTranslate(listener) }
            ?: listener.onResult(false, null)
    }
}
