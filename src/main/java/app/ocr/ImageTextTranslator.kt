/*
 * Runs a captured screen bitmap through OCR and translation, then hands the result to the
 * translation overlay. parseBitmap drives the pipeline and runs its slow steps on the calling
 * thread: it shows the overlay, caches the image, crops off the status bar, and calls bitmapToText
 * to parse the recognizer's JSON into a VisionRecognizeResult. It then calls translateBlocks,
 * which batch-translates every block through translateTexts and pairs each translation with a
 * bounding Rect. All overlay and launcher calls go through runOnMainThread. The volatile destroyed
 * flag is checked between steps, so a teardown stops the pipeline with -1 instead of showing an
 * error.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.multiTranslate
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import language.LanguageDefaults
import logging.LogUtil
import overlay.TranslateOverlay
import translate.MultiViewItem
import translate.TranslateLauncher
import vision.StatusBarHeightProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * IMAGE OCR 文本识别与翻译
 */
class ImageTextTranslator(context: Context) {

  /**
   * When null, bitmapToText and translateTexts both yield null, so parseBitmap reports a failure;
   * a missing key or secret is passed as an empty string.
   */
  private var translator: HaveFun? = HaveFun.initialization(
    context,
    GlobalTranslateApi.getAppKey() ?: "",
    GlobalTranslateApi.getAppSecret() ?: "",
  )

  /**
   * Built lazily, only when runOnMainThread is first called from a thread other than the main one.
   */
  private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

  /**
   * Set to the parsed result, or to null when JSON parsing throws; the earlier null returns in
   * bitmapToText leave it unchanged.
   */
  private var lastResult: VisionRecognizeResult? = null
  /**
   * Absolute path of the last JPEG written successfully; it is null while a write is in progress
   * or after a failed write.
   */
  var lastImagePath: String? = null
    private set

  /**
   * Volatile so that a write from any thread is seen by the checks made between the steps of
   * parseBitmap, bitmapToText and translateBlocks.
   */
  @Volatile
  var destroyed = false

  /**
   * Returns 0 once display work has been posted, even if that work then shows the network toast
   * for an empty result. Returns 1 when recognition failed, with the overlay hidden and the toast
   * shown, and -1 when destroyed.
   */
  fun parseBitmap(context: Context, bitmap: Bitmap): Int {
    runOnMainThread { TranslateOverlay.showOverlay(context) }

    // The full frame is saved first so a cached image exists even if cropping fails; a successful
    // crop overwrites the same file name.
    saveBitmapToCache(context, bitmap, "image_last.jpg")
    val statusBarHeight = StatusBarHeightProvider.getStatusBarHeight(context)

    // crop the status bar
    val capturedBitmap = BitmapBlurUtil.cropBitmap(
      bitmap,
      0,
      statusBarHeight,
      bitmap.width,
      bitmap.height - statusBarHeight,
      false,
    )
    // Tells TranslateLauncher whether the block coordinates refer to an image whose top
    // statusBarHeight rows were removed, for example a 1080x2400 frame cropped to 1080x2320 from
    // y=80.
    val isCropStatusBar: Boolean
    if (capturedBitmap != null) {
      isCropStatusBar = true
      saveBitmapToCache(context, capturedBitmap, "image_last.jpg")
    } else {
      isCropStatusBar = false
      LogUtil.logger
        .error("crop bitmap failed!!!, $statusBarHeight, ${bitmap.width}, ${bitmap.height}")
    }

    // bitmap to text
    val parsedBitmap = capturedBitmap ?: bitmap
    val blockResult =
      bitmapToText(parsedBitmap, LanguageDefaults.getFromLanguage())
    // A null result after destroy is not reported as a failure, so no toast appears during
    // teardown.
    if (blockResult == null) {
      // bitmapToText gives null after destroy as well, which is no failed recognition.
      if (destroyed) return -1
      runOnMainThread {
        TranslateOverlay.hideOverlay(context)
        TranslateOverlay.showNetworkToast(context)
      }
      return 1
    }
    // Checked again because recognition can take long enough for the object to be destroyed
    // meanwhile.
    if (destroyed) {
      Log.w(
        "Hi-GT_SkyCar",
        "parseBitmap, bitmapToText, isDestroy.",
      )
      return -1
    }

    // 翻译 && translate
    val multiViewItems =
      translateBlocks(
        blockResult,
        LanguageDefaults.getFromLanguage(),
        LanguageDefaults.getToLanguage(),
      )
    if (destroyed) {
      Log.w("Hi-GT_SkyCar", "parseBitmap, translates, isDestroy.")
      return -1
    }

    // show result
    runOnMainThread {
      if (destroyed) {
        Log.w("Hi-GT_SkyCar", "parseBitmap, translates, main. isDestroy.")
        return@runOnMainThread
      }
      // Covers both a failed translation (null) and a result with no blocks (empty list).
      if (multiViewItems.isNullOrEmpty()) {
        TranslateOverlay.hideOverlay(context)
        TranslateOverlay.showNetworkToast(context)
      } else {
        TranslateLauncher.start(
          context,
          multiViewItems,
          isCropStatusBar,
          refreshTargetTranslation = false,
        )
      }
    }
    return 0
  }

  /**
   * Returns translations in input order, or null when there is no translator, no response, an
   * unsuccessful response, no result, or an exception; callers must check that the length matches.
   */
  fun translateTexts(
    needTranslateTexts: ArrayList<String>,
    fromLanguage: String,
    toLanguage: String,
  ): Array<String?>? {
    try {
      LogUtil.logger.info("translate, $fromLanguage, $toLanguage, $needTranslateTexts")
      val multiTranslateResult =
        multiTranslate(
          translator ?: return null,
          fromLanguage,
          toLanguage,
          needTranslateTexts.toTypedArray(),
        ) ?: return null
      if (!multiTranslateResult.isSuccess) return null
      val result = multiTranslateResult.result ?: return null
      return result.texts
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  private fun saveBitmapToCache(
    context: Context,
    bitmap: Bitmap,
    fileName: String,
  ) {
    // Cleared up front so a failed write never leaves a stale path.
    lastImagePath = null
    val appContext = context.applicationContext
    val parent = appContext.externalCacheDir
    val file = File(parent, fileName)
    // compress is true only if the path is not a directory, the file exists or can be created, and
    // the JPEG is encoded at quality 100; on failure the file is only scheduled for deletion when
    // the VM exits.
    if (file.exists()) file.delete()
    var compress: Boolean
    try {
      compress =
        !file.isDirectory && (file.exists() || file.createNewFile()) &&
            FileOutputStream(file.absolutePath).use { stream ->
              bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                stream,
              )
            }
    } catch (e: IOException) {
      e.printStackTrace()
      compress = false
    }
    if (!compress) {
      file.deleteOnExit()
    } else {
      lastImagePath = file.absolutePath
    }
  }

  private fun bitmapToText(
    bitmap: Bitmap,
    language: String,
  ): VisionRecognizeResult? {
    if (destroyed) {
      Log.w(
        "Hi-GT_SkyCar",
        "bitmapToText, start. isDestroy.",
      )
      return null
    }
    // The "auto" setting becomes an empty language string; any other code passes through
    // unchanged.
    val lang = if (language == "auto") "" else language
    if (LogUtil.isDebug) {
      Log.i("Hi-GT_SkyCar", "bitmap to text, $language, $lang")
    }
    // Re-applied on every call from the current GlobalTranslateApi implementation, and false when
    // there is none.
    setGoogleOcrEnable(
      GlobalTranslateApi.getImpl()?.isEnabled ?: false,
    )
    val text: String? = translator?.let {
      visionChooseRecognizes(
        it,
        bitmap,
        0,
        lang,
      )
    }
    if (text == null) {
      Log.e("Hi-GT_SkyCar", "bitmapToText, result text is null.")
      return null
    }
    if (destroyed) {
      Log.w(
        "Hi-GT_SkyCar",
        "bitmapToText, visionChooseRecognizes, isDestroy.",
      )
      return null
    }
    // Malformed JSON clears lastResult; a null parse, as Gson gives for empty input, returns null
    // and leaves it unchanged.
    val result: VisionRecognizeResult?
    try {
      result = Gson().fromJson(text, VisionRecognizeResult::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      lastResult = null
      return null
    }
    if (result == null) {
      Log.e("Hi-GT_SkyCar", "net error.text:$text")
      return null
    }
    val blockResult: VisionRecognizeResult? = try {
      if (LogUtil.isDebug) {
        Log.i("Hi-GT_SkyCar", "bitmap to text, code:" + result.code + ", msg:" + result.msg)
      }
      for (block in result.blocks) {
        if (LogUtil.isDebug) {
          Log.i("Hi-GT_SkyCar", "bitmap to text:" + block.text + ", rect:" + block.rect)
        }
      }
      // A result is dropped only when the code is not 200 and it has no blocks, so a non-200
      // result with blocks is still translated.
      if (result.code != 200 && result.blocks.isEmpty()) null else result
    } catch (e: Exception) {
      e.printStackTrace()
      // If reading the blocks throws, the parsed result is kept rather than dropped.
      result
    }
    lastResult = blockResult
    return blockResult
  }

  private fun translateBlocks(
    blockResult: VisionRecognizeResult,
    fromLanguage: String,
    toLanguage: String,
  ): ArrayList<MultiViewItem>? {
    // The two lists are filled in lockstep, so index i in each one, and in the translation array,
    // refers to the same block.
    val blocks = ArrayList<Block>()
    val texts = ArrayList<String>()
    for (block in blockResult.blocks) {
      blocks.add(block)
      texts.add(block.text)
    }
    val textLength = texts.size
    val translateResult = translateTexts(texts, fromLanguage, toLanguage)
    if (destroyed) {
      Log.w(
        "Hi-GT_SkyCar",
        "translates, isDestroy.",
      )
      return null
    }
    // A length mismatch counts as a failure because translations could no longer be paired with
    // blocks by index.
    if (translateResult != null && textLength == translateResult.size) {
      val multiViewItems = ArrayList<MultiViewItem>()
      LogUtil.logger.info(
        "translate",
        "translate success.request:$texts",
      )
      LogUtil.logger.info(
        "translate",
        "translate success.response:${translateResult.toList()}",
      )
      for (index in 0 until textLength) {
        val translatedText = translateResult[index]
        // Status is -1 for a null or empty translation and 1 otherwise; the item is added either
        // way.
        val status = if (TextUtils.isEmpty(translatedText)) -1 else 1
        val fromText = texts[index]
        if (LogUtil.isDebug) {
          Log.i("Hi-GT_SkyCar", "response, $fromText:$translatedText")
        }
        val block = blocks[index]
        // Starts inverted so that the first corner sets every side: corners (10,20), (110,20),
        // (110,60) and (10,60) give Rect(10,20,110,60), while a block with no corners keeps
        // (MAX,MAX,0,0).
        val blockRect =
          Rect(
            Int.MAX_VALUE,
            Int.MAX_VALUE,
            0,
            0,
          ).also { rect ->
            for (corner in block.blockCorners) {
              rect.left = min(rect.left, corner.x)
              rect.right = max(rect.right, corner.x)
              rect.top = min(rect.top, corner.y)
              rect.bottom = max(rect.bottom, corner.y)
            }
          }
        multiViewItems.add(
          MultiViewItem(
            fromText,
            translatedText,
            status,
            blockRect,
          ),
        )
      }
      return multiViewItems
    }
    Log.e("Hi-GT_translate", "translate failed.request:$texts")
    val translateResponseLog = translateResult?.toList()
    Log.e("Hi-GT_translate", "translate failed.response:$translateResponseLog")
    return null
  }

  /**
   * On the main thread the runnable runs at once, keeping its order with the caller; otherwise it
   * is posted.
   */
  private fun runOnMainThread(runnable: Runnable) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      runnable.run()
    } else {
      mainHandler.post { runnable.run() }
    }
  }
}
