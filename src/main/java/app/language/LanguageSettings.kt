/*
 * Resolves the source and target language codes and sends accessibility texts to the translator.
 * Stored tags go through SharedPreferences, reached without a Context. The two getters prefer
 * GlobalTranslateApi's values, then the stored ones, then a fallback. dispatchNodes gathers node
 * texts on the caller's thread and translates them on one worker thread. It then either opens the
 * results through OrientationHelper or closes the overlay with a toast through
 * ActivityThemeHelper.
 */
package app.language

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import app.theme.ActivityThemeHelper
import app.translate.flow.OrientationHelper
import app.translate.flow.TextNode
import app.util.getTextOrDescription
import com.cylerex.open.global.GlobalTranslateApi
import overlay.TranslatedPackages
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The languages in use: the one set through GlobalTranslateApi, else the stored one, else a
 * default. Stored languages live in the SharedPreferences file default_key_value.
 */
object LanguageSettings {
    private const val PREFS_NAME = "default_key_value"
    private const val KEY_LANGUAGE_FROM = "KEY_LANGUAGE_FROM"
    private const val KEY_LANGUAGE_TO = "KEY_LANGUAGE_TO"

    /**
     * One worker thread runs dispatches in arrival order, so two dispatches never translate at
     * once. It is created at the first dispatch.
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }

    /**
     * GlobalTranslateApi.init takes no context, so the application is read from the process's
     * ActivityThread, which holds it from the app's start.
     */
    @SuppressLint("PrivateApi")
    private fun preferences() = try {
        (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?)
            ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    } catch (e: Exception) {
        // A reflection failure or a missing application gives null. Every setter below then does
        // nothing, and every stored-value getter returns null.
        null
    }

    fun setSourceLanguageTag(tag: String) {
        preferences()?.edit()?.putString(KEY_LANGUAGE_FROM, tag)?.apply()
    }

    fun setTargetLanguageTag(tag: String) {
        preferences()?.edit()?.putString(KEY_LANGUAGE_TO, tag)?.apply()
    }

    fun getDefaultSourceLanguage(): String? = preferences()?.getString(KEY_LANGUAGE_FROM, null)

    fun getDefaultTargetLanguage(): String? = preferences()?.getString(KEY_LANGUAGE_TO, null)

    /** "" asks the recognizer to detect the language. */
    fun getSourceLanguage(): String = GlobalTranslateApi.sourceLanguage ?: getDefaultSourceLanguage() ?: ""

    /**
     * With nothing set or stored, this falls back to the device locale's language, for example
     * "en" on an English device.
     */
    fun getTargetLanguage(): String =
        GlobalTranslateApi.targetLanguage ?: getDefaultTargetLanguage() ?: Locale.getDefault().language

    /**
     * Translates the collected accessibility nodes into the target language off the main thread
     * and opens the results screen in its accessibility mode. Equal texts are translated once.
     */
    fun dispatchNodes(context: Context, nodes: Collection<AccessibilityNodeInfo>) {
        val textNodes = ArrayList<TextNode>()
        nodes.forEach { node ->
            val text = node.getTextOrDescription().toString()
            // A node with no text and no description is skipped entirely, so its package is not
            // recorded either. A package that is recorded stays recorded even if the translation
            // later fails.
            if (text.isEmpty()) return@forEach
            node.packageName?.let { TranslatedPackages.packageNames.add(it.toString()) }
            // Each node starts with status 0 and no translation until the worker fills them. Its
            // bounds are screen coordinates, which showResults later shifts up by the status bar.
            textNodes.add(TextNode(text, null, 0, Rect().also { node.getBoundsInScreen(it) }))
        }
        val appContext = context.applicationContext
        executor.execute {
            // Duplicates are dropped, so a text seen on three nodes is sent once, and indexOf
            // gives its single result to all three nodes.
            val texts = ArrayList(textNodes.map { it.originText }.distinct())
            val translations = if (texts.isEmpty()) null
                else GlobalTranslateApi.impl?.translateTexts(appContext, texts, getTargetLanguage())
            // No texts, a missing implementation, a null result or a count mismatch all end on the
            // main thread, with the overlay closed and a toast shown.
            if (translations == null || translations.size != texts.size) {
                Handler(Looper.getMainLooper()).post { ActivityThemeHelper.restoreTranslateOverlay(appContext, false) }
                return@execute
            }
            textNodes.forEach { it.updateTranslation(translations[texts.indexOf(it.originText)]) }
            OrientationHelper.showResults(appContext, textNodes, isCropStatusBar = false, fromAccessibility = true)
        }
    }
}
