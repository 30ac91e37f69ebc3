/*
 * Turns a screenshot into translated text overlays. parseBitmap hides the overlay, saves the image
 * to the external cache and strips the status bar. It then runs OCR through recognizeText,
 * translates every block in one batch through buildTranslatedBlocks, and hands positioned
 * TextNodes to OrientationHelper on the main thread. The two reTranslate overloads repeat the work
 * from shared state: either the last recognition result, or the last saved image run through OCR
 * again. OCR and translation run synchronously on the calling thread, and the isDestroyed flag set
 * by destroy() is rechecked after each of those steps so late results are dropped.
 */
package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.language.LanguageSettings
import app.log.LogConfig.Logger
import app.statusbar.getStatusBarHeight
import app.theme.ActivityThemeHelper
import app.translate.flow.OrientationHelper
import app.translate.flow.TextNode
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.multiTranslate
import com.cylerex.inner.media.projection.ui.RetryCallback
import com.cylerex.inner.media.projection.ui.TranslateCallback
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class ImageTextTranslator(context: Context) {
    /**
     * Created only when a call from a non-main thread first needs to post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Built once from the configured key and secret, with empty strings when those are null. Every
     * use goes through ?., so a null translator makes OCR and translation return null.
     */
    private var translator: HaveFun? =
        HaveFun.initialization(context, GlobalTranslateApi.appKey ?: "",
            GlobalTranslateApi.appSecret ?: "")
    /**
     * The most recent outcome of recognizeText, including a null outcome.
     * reTranslate(TranslateCallback) translates this again without running OCR.
     */
    private var lastResult: VisionRecognizeResult? = null
    /**
     * Path of the last JPEG written successfully. It is reset at the start of each save, so a
     * failed write leaves no stale path for loadLastBitmap.
     */
    private var lastImagePath: String? = null

    /**
     * Volatile so that a destroy() call from another thread is seen by a worker thread partway
     * through parseBitmap or reTranslate.
     */
    @Volatile
    private var isDestroyed = false


    /**
     * Runs inline when already on the main looper. Otherwise it queues the runnable there and
     * returns without waiting for it.
     */
    private fun runOnMainThread(r: Runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run()
        } else {
            mainHandler.post {
                r.run()
            }
        }
    }

    private fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        fileName: String = "image_last.jpg",
        isLastImage: Boolean = true
    ) {
        // Clearing first means lastImagePath only ever names a file that this call has just
        // written.
        if (isLastImage) {
            lastImagePath = null
        }
        val cacheDir = context.applicationContext.externalCacheDir
        val imageFile = File(cacheDir, fileName)
        if (imageFile.exists()) {
            imageFile.delete()
        }

        val compress = try {
            // The exists() test also covers a delete() above that failed. A directory at the path,
            // or a failed createNewFile, counts as a failed save.
            if (imageFile.isDirectory || !(imageFile.exists() || imageFile.createNewFile())) {
                false
            } else {
                val fileOutputStream = FileOutputStream(imageFile.absolutePath)
                fileOutputStream.use {
                    // The boolean from compress (JPEG at quality 100) becomes the save result, and
                    // use closes the stream even if compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }

        // A failed file is only scheduled for deletion at process exit. The path is recorded only
        // on success.
        if (!compress) {
            imageFile.deleteOnExit()
        } else if (isLastImage) {
            lastImagePath = imageFile.absolutePath
        }
    }

    private fun hideOverlay(context: Context) {
        ActivityThemeHelper.dismissOverlay(context)
    }

    private fun showOverlay(context: Context) {
        ActivityThemeHelper.showTranslateOverlay(context)
        // Passes the current destroyed flag on to the restore step.
        ActivityThemeHelper.restoreTranslateOverlay(context, isDestroyed)
    }

    private fun showTranslationResult(
        translationResult: ArrayList<TextNode>?,
        context: Context,
        isCropStatusBar: Boolean
    ) {
        if (isDestroyed) {
            Logger.warn("parseBitmap, translates, main. isDestroy.")
            return
        }
        // When translation failed or found nothing, the overlay hidden at the start of parseBitmap
        // is brought back instead of showing results.
        if (translationResult.isNullOrEmpty()) {
            ActivityThemeHelper.showTranslateOverlay(context)
            ActivityThemeHelper.restoreTranslateOverlay(context, isDestroyed)
            return
        }
        OrientationHelper.showResults(
            context,
            translationResult,
            isCropStatusBar
        )
    }

    /**
     * Returns 0 once results (or an overlay restore) are posted, 1 when recognition produced
     * nothing, and -1 when destroyed mid-way. In the -1 case the overlay is left hidden. The
     * caller is blocked through OCR and translation.
     */
    fun parseBitmap(context: Context, bitmapIn: Bitmap): Int {
        // hide overlay first.
        runOnMainThread {
            hideOverlay(context)
        }

        // save origin image.
        saveBitmap(context, bitmapIn)

        val statusBarHeight = context.getStatusBarHeight()
        var bitmap = bitmapIn
        var isCropStatusBar = true
        // For a 1080x2340 image with a 63px status bar, this crops from y=63 to a 1080x2277 image.
        // The crop overwrites image_last.jpg, so retries reload the image without the status bar.
        // If cropping fails, the full image is used and isCropStatusBar is passed as false to
        // showResults.
        BitmapUtils.cropBitmap(bitmap, 0, statusBarHeight, bitmap.width, bitmap.height - statusBarHeight).also {
            if (it != null) {
                bitmap = it
                saveBitmap(context, bitmap, "image_last.jpg")
            } else {
                isCropStatusBar = false
                Logger.error("crop bitmap failed!!!, $statusBarHeight, ${bitmap.width}, ${bitmap.height}")
            }
        }

        val bitmapTextResult =
            recognizeText(bitmap, LanguageSettings.getSourceLanguage())
        // recognizeText also gives null after destroy(), so this is checked first.
        if (isDestroyed) {
            Logger.warn("parseBitmap, bitmapToText, isDestroy.")
            return -1
        }
        if (bitmapTextResult == null) {
            runOnMainThread {
                showOverlay(context)
            }
            return 1
        }

        // translate
        val translatesResult =
            buildTranslatedBlocks(bitmapTextResult, sourceLanguage = LanguageSettings.getSourceLanguage(), targetLanguage = LanguageSettings.getTargetLanguage())
        if (isDestroyed) {
            Logger.warn("parseBitmap, translates, isDestroy.")
            return -1
        }
        runOnMainThread {
            showTranslationResult(translatesResult, context, isCropStatusBar)
        }
        return 0
    }

    /**
     * Translates lastResult again into the current target language without running OCR. No source
     * language is given, so the empty default reaches translateTexts. Without an earlier result it
     * reports failure, and after destroy() it reports cancel.
     */
    fun reTranslate(callback: TranslateCallback?) {
        val retryResult = lastResult
        if (retryResult == null) {
            callback?.onResult(false, null)
            return
        }
        if (isDestroyed) {
            Logger.warn("reTranslate, start, isDestroy.", null)
            callback?.onCancel()
            return
        }
        val translatesResult =
            buildTranslatedBlocks(retryResult, targetLanguage = LanguageSettings.getTargetLanguage())

        if (isDestroyed) {
            Logger.warn("reTranslate, translates, isDestroy.", null)
            callback?.onCancel()
            return
        }

        // Success means at least one translated node.
        callback?.onResult(translatesResult.isNullOrEmpty().not(), translatesResult)
    }

    /**
     * Decodes the last saved image and runs OCR on it again, which also replaces lastResult before
     * translating.
     */
    fun reTranslate(callback: RetryCallback?) {
        val retryBitmap = loadLastBitmap()
        if (retryBitmap == null) {
            callback?.onResult(false, null)
            return
        }

        val retryResult =
            recognizeText(retryBitmap, LanguageSettings.getSourceLanguage())
        // This null check comes before the destroyed check, so a recognition cut short by
        // destroy() reports onResult(false, null) rather than onCancel.
        if (retryResult == null) {
            callback?.onResult(false, null)
            return
        }
        if (isDestroyed) {
            Logger.warn("reTranslate, start, isDestroy.", null)
            callback?.onCancel()
            return
        }
        val translatesResult =
            buildTranslatedBlocks(retryResult, targetLanguage = LanguageSettings.getTargetLanguage())

        if (isDestroyed) {
            Logger.warn("reTranslate, translates, isDestroy.", null)
            callback?.onCancel()
            return
        }

        callback?.onResult(translatesResult.isNullOrEmpty().not(), translatesResult)
    }

    fun loadLastBitmap(): Bitmap? {
        val lastImagePath = lastImagePath ?: return null
        // BitmapFactory returns null if the file is gone or cannot be decoded.
        return BitmapFactory.decodeFile(lastImagePath)
    }

    /**
     * Returns the texts array from a successful batch response. It returns null when there is no
     * translator, the response is missing or unsuccessful, or any exception is thrown.
     */
    fun translateTexts(
        needTranslateTexts: ArrayList<String>,
        fromLanguage: String,
        toLanguage: String
    ): Array<String>? {
        return try {
            // When source and target match, the source language is passed as an empty string.
            val from = if (fromLanguage == toLanguage) "" else fromLanguage
            Logger.info("translate, $fromLanguage($from), $toLanguage, $needTranslateTexts")
            val translationResult =
                translator?.multiTranslate(from, toLanguage, needTranslateTexts.toTypedArray())
            if (translationResult == null || !translationResult.isSuccess) {
                null
            } else {
                translationResult.result?.texts
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The language "auto" is passed to OCR as an empty string. The Google OCR switch is set before
     * every call, and is false when GlobalTranslateApi.impl is null.
     */
    fun recognizeText(bitmap: Bitmap, fromLanguage: String): VisionRecognizeResult? {
        if (isDestroyed) {
            Logger.warn("bitmapToText, start. isDestroy.")
            return null
        }
        var visionRecognizeResult: VisionRecognizeResult? = null
        val detectLanguage = if (fromLanguage == "auto") "" else fromLanguage
        Logger.info("bitmap to text, $fromLanguage, $detectLanguage")

        setGoogleOcrEnable(GlobalTranslateApi.impl?.isGoogleOcrEnabled() ?: false)
        val resultText =
            translator?.visionChooseRecognizes(
                bitmap,
                0,
                detectLanguage
            )
        if (resultText == null) {
            Logger.error("bitmapToText, result text is null.")
            return null
        }
        if (isDestroyed) {
            Logger.warn("bitmapToText, visionChooseRecognizes, isDestroy.")
            return null
        }

        // If Gson returns null, the early return leaves lastResult unchanged. A parse exception
        // instead leaves the result null, and lastResult is then overwritten with null.
        try {
            val visionRecognize: VisionRecognizeResult =
                Gson().fromJson(resultText, VisionRecognizeResult::class.java) ?: run {
                    Logger.error("net error.text:$resultText")
                    return null
                }
            visionRecognizeResult = visionRecognize
            visionRecognize.also {
                Logger.info("bitmap to text, code:" + it.code + ", msg:" + it.msg)
                it.blocks.forEach { block ->
                    Logger.info("bitmap to text:" + block.text + ", rect:" + block.rect)
                }
                // A 200 response is kept even with zero blocks. Any other code is kept only if it
                // still carries blocks.
                visionRecognizeResult = if (it.code == 200) {
                    it
                } else {
                    if (it.blocks.isEmpty()) {
                        null
                    } else {
                        it
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        lastResult = visionRecognizeResult
        return visionRecognizeResult
    }

    /**
     * translates.
     *
     * @param result the recognize result
     * @param sourceLanguage the source language
     */
    private fun buildTranslatedBlocks(
        result: VisionRecognizeResult,
        sourceLanguage: String = "",
        targetLanguage: String
    ): ArrayList<TextNode>? {
        // blocks and texts share the same index, which pairs each block with its translation
        // below.
        val blocks = ArrayList<Block>()
        val texts = ArrayList<String>()
        result.blocks.forEach {
            blocks.add(it)
            texts.add(it.text)
        }

        // The whole batch fails unless exactly one translation comes back per block, because nodes
        // are paired with blocks by index.
        val length = texts.size
        val translationTexts = translateTexts(texts, sourceLanguage, targetLanguage)
        val size = translationTexts?.size ?: 0
        if (isDestroyed) {
            Logger.warn("translates, isDestroy.")
            return null
        }
        if (translationTexts == null || length != size) {
            Logger.error("translate", "translate failed.request:" + texts)
            Logger.error("translate", "translate failed.response:" + translationTexts?.toList())
            return null
        }
        val textNodes = ArrayList<TextNode>()

        Logger.verbose("translate", "translate success.request:$texts")
        Logger.verbose("translate", "translate success.response:" + translationTexts.toList())

        for (i in 0 until length) {
            val text = texts[i]
            val translate = translationTexts[i]
            // An empty translation gets status -1, and any other translation gets 1.
            val baseStatus =
                if (TextUtils.isEmpty(translate)) {
                    -1
                } else {
                    1
                }
            Logger.info("SkyCar", StringBuilder("response, ").append(text).append(':').append(translate).toString())
            val block = blocks[i]
            val rect = Rect()
            // The box is the min/max of the block's corners. For example, (40,100), (300,96),
            // (302,140) and (42,144) give left 40, top 96, right 302 and bottom 144. Right and
            // bottom start at 0, so negative corners clamp there. A block with no corners keeps
            // left and top at Int.MAX_VALUE.
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            var right = 0
            var bottom = 0
            block.blockCorners.forEach {
                left = min(left, it.x)
                right = max(right, it.x)
                top = min(top, it.y)
                bottom = max(bottom, it.y)
            }
            rect.left = left
            rect.top = top
            rect.right = right
            rect.bottom = bottom
            val translateResult = TextNode(
                originText = text,
                translateResult = translate,
                baseStatus = baseStatus,
                boxRect = rect
            )
            textNodes.add(translateResult)
        }
        return textNodes
    }

    /**
     * Only sets the flag. Work already running finishes its current call and then stops at the
     * next check.
     */
    fun destroy() {
        isDestroyed = true
    }
}
