/*
 * Public singleton facade over a single TranslateApiImpl. init creates the instance and stores the
 * credentials, and the other entry points forward to it. Before init, calls that go through
 * mApiImpl do nothing or return null or false. destroy drops the callback, the pending message and
 * the context reference and resets the init flag. It keeps the instance and its credentials, so a
 * later init reuses the instance and overwrites the key, secret and callback.
 */
package com.cylerex.open.global

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import app.language.LanguageSettings
import app.log.LogConfig
import app.translate.TranslateApiImpl
import java.util.concurrent.atomic.AtomicBoolean

@Keep
object GlobalTranslateApi {

    const val TAG = "Hi-GT"

    // 未获得SYSTEM_ALERT_WINDOW权限
    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

    // 未设置appKey
    const val ERROR_CODE_APP_KEY = -102

    // 未设置appSecret
    const val ERROR_CODE_APP_SECRET = -103

    // 在init()中创建
    private var mApiImpl: TranslateApiImpl? = null
    /**
     * Guards init with compareAndSet, so only the first init call after start or after destroy
     * stores credentials.
     */
    private val isInit = AtomicBoolean(false)

    /**
     * Null before init. If the instance exists but has no key, it reports ERROR_CODE_APP_KEY and
     * returns "" instead of null.
     */
    internal val appKey: String?
        get() = mApiImpl?.let { impl ->
            impl.appKey ?: "".also {
                impl.notifyResult(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
            }
        }

    /**
     * Same contract as appKey, reporting ERROR_CODE_APP_SECRET.
     */
    internal val appSecret: String?
        get() = mApiImpl?.let { impl ->
            impl.appSecret ?: "".also {
                impl.notifyResult(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
            }
        }

    val sourceLanguage: String? get() = mApiImpl?.sourceLanguage

    val targetLanguage: String? get() = mApiImpl?.targetLanguage

    internal val impl: TranslateApiImpl? get() = mApiImpl

    @JvmStatic
    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // A repeated init while already initialised is ignored, including new credentials or a new
        // callback.
        if (isInit.compareAndSet(false, true)) {
            if (mApiImpl == null) {
                mApiImpl = TranslateApiImpl()
            }
            mApiImpl?.setCredentialsWithCallback(key, secret, callback)
        }
    }

    @JvmStatic
    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    @JvmStatic
    @Keep
    fun destroy() {
        // 清除上下文引用
        mApiImpl?.let {
            it.callback = null
            it.pendingMessage = null
            it.contextRef = null
        }
        isInit.compareAndSet(true, false)
    }

    internal fun callback(code: Int, message: String?) {
        mApiImpl?.notifyResult(code, message)
    }

    // 自定义的全局动画
    //这行不要格式化
    internal var animationType: Int = 6

    @JvmStatic
    @Keep
    fun setAnimationType(type: Int) {
        animationType = type
    }

    @Keep
    @JvmStatic
    fun setLanguageTag(
        sourceLanguageTag: String? = null,
        targetLanguageTag: String? = null
    ) {
        // A null tag skips the persisted setting but still sets the matching in-memory language to
        // null. Nothing happens before init.
        mApiImpl?.let { impl ->
            sourceLanguageTag?.let { LanguageSettings.setSourceLanguageTag(it) }
            impl.sourceLanguage = sourceLanguageTag
            targetLanguageTag?.let { LanguageSettings.setTargetLanguageTag(it) }
            impl.targetLanguage = targetLanguageTag
        }
    }

    /**
     *  context  对于.事件转发可以用applicationContext
     */
    @JvmStatic
    @Keep
    fun startGlobalTranslate(context: Context) {
        // 开启事件转发。
        mApiImpl?.startTranslateWithRetry(context.applicationContext)
    }

    @JvmStatic
    @Keep
    fun startGlobalTranslateKeyboard(context: Context) {
        // Works without init, because it only launches the projection permission activity.
        ProjectionPermissionActivity.Starter.start(context)
    }

    @MainThread
    @JvmStatic
    @Keep
    fun stopGlobalTranslate(context: Context): Boolean {
        // Returns false when called off the main thread or before init. It returns true once
        // stopTranslate has run.
        if (Thread.currentThread().id != Looper.getMainLooper().thread.id) {
            return false
        }
        val impl = mApiImpl ?: return false
        impl.stopTranslate(context)
        return true
    }

    // 调试开关
    @JvmStatic
    @Keep
    fun setLogEnable(enable: Boolean = true) {
        LogConfig.enabled = enable
    }

    // Google Ocr开关
    @JvmStatic
    @Keep
    fun setGoogleOcrEnable(enable: Boolean = false) {
        // No effect before init, because the flag lives on the instance.
        mApiImpl?.googleOcrEnabled = enable
    }

}
