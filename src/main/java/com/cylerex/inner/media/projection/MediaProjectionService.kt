/*
 * Runs a foreground service that mirrors the screen into an ImageReader through a MediaProjection,
 * turns frames into bitmaps for GlobalTranslateApi, and finds OCR text blocks at screen points for
 * bound clients. An ACTION_START_MEDIA_PROJECTION command shows the foreground notification and
 * then, on backgroundHandler, builds the projection, the virtual display and the reader. The
 * reader's listener passes the first frame to processImage, and a translate result of 1 leads to
 * ActivityThemeHelper.requestTranslate on mainHandler. latestText caches one OCR result for
 * ProjectionBinder lookups. The projection's onStop, a local package-change broadcast and
 * onDestroy all tear down through stopProjection.
 */
package com.cylerex.inner.media.projection

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.mlkit.vision.text.Text
import com.cylerex.open.global.GlobalTranslateApi
import app.log.LogConfig.Logger
import overlay.TranslatedPackages
import app.statusbar.findTextBlockAt
import app.statusbar.getStatusBarHeight
import app.statusbar.toBitmap
import app.statusbar.recognizeText
import app.theme.ActivityThemeHelper

private const val NOTIFICATION_CHANNEL_ID = "media_projection_channel_id"
private const val NOTIFICATION_CHANNEL_NAME = "media_projection_channel_name"
private const val NOTIFICATION_ID = 100
/**
 * onStartCommand compares these action strings with the incoming intent's action; any other
 * action, or a null intent, falls through and does nothing.
 */
private const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"
private const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
private const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"
private const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"
private const val BROADCAST_ACTION_PACKAGE_CHANGED = "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
private const val EXTRA_PACKAGE_NAME = "extra_package_name"
private const val TAG = "Service"


class MediaProjectionService : Service() {
    companion object ProjectionState {
        @JvmField
        var projecting = false

        fun isProjecting(): Boolean {
            return projecting
        }
    }

    /**
     * This receiver is registered with LocalBroadcastManager in onCreate, so it only hears
     * broadcasts sent inside this app process.
     */
    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BROADCAST_ACTION_PACKAGE_CHANGED -> {
                    val packageName = intent?.getStringExtra(EXTRA_PACKAGE_NAME)
                    // Projection stops when the changed package is not among the translated ones.
                    if (TranslatedPackages.packageNames.contains(packageName).not()) {
                        // A broadcast with no package extra gives null, contains(null) is false,
                        // and so it also stops the projection.
                        stopForeground(true)
                        stopProjection()
                    }
                }
            }
        }
    }

    /**
     * Handles the system ending the projection. releaseProjection unregisters this callback before
     * it calls stop(), so its own stop does not run stopProjection a second time.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            stopProjection()
        }
    }


    private val backgroundHandler by lazy(WorkerHandlerFactory)

    private val mainHandler by lazy(MainHandlerFactory)

    private var virtualDisplay: VirtualDisplay? = null
    private val projectionManager: MediaProjectionManager by lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    /**
     * The reader is created with maxImages 1, so an acquired Image must be closed before another
     * can be acquired; the use blocks below close it.
     */
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * Holds one OCR result for detectTextBlock. While it is set, every lookup reuses this result
     * instead of reading a new frame. ACTION_DETECT_TEXT_STOP and stopProjection set it back to
     * null.
     */
    private var latestText: Text? = null

    /**
     * Set by the first scheduleImage call and reset only in startProjection, so every later
     * onImageAvailable callback returns early.
     */
    private var frameScheduled = false
    private var frameDelayMs = 200L
    private val imageListener = ImageReader.OnImageAvailableListener {
        scheduleImage(it)
    }

    // Only the first available frame after a projection start is processed.
    private fun scheduleImage(reader: ImageReader?) {
        // Returning here drops the frame notice. The delayed processImage call reads the newest
        // frame anyway through acquireLatestImage.
        if (frameScheduled) {
            return
        }
        frameScheduled = true

        backgroundHandler.postDelayed({
            processImage(reader)
        }, frameDelayMs)
    }

    /**
     * Runs on backgroundHandler after frameDelayMs. A null image, for example when the reader is
     * closed or no frame is pending, is logged and the pipeline stops without a retry.
     */
    private fun processImage(reader: ImageReader?) {
        val image = reader?.acquireLatestImage()
        if (image == null) {
            Logger.error(TAG, "acquireLatestImage:null")
            return
        }
        Logger.debug(TAG, "acquireLatestImage:success")
        image.use {
            val bitmap = it.toBitmap()
            // When GlobalTranslateApi.impl is null the elvis gives 1, so a capture request is
            // still scheduled.
            val result = GlobalTranslateApi.impl?.translateBitmap(applicationContext, bitmap) ?: 1
            if (result == 1) {
                scheduleCapture()
            }
        }
    }

    /**
     * Switches to mainHandler before calling requestTranslate, so that call never runs on the
     * handler that processes frames.
     */
    private fun scheduleCapture() {
        mainHandler.post {
            postCapture()
        }
    }

    private fun postCapture() {
        ActivityThemeHelper.requestTranslate(this)
    }

    /**
     * Used by ACTION_CAPTURE_SNAPSHOT. It does the same translate step as processImage, but a
     * missing image is skipped without logging. It ignores frameScheduled, so each snapshot
     * command reads a frame again.
     */
    private fun processLatestImage() {
        val latestImage = imageReader?.acquireLatestImage()
        latestImage?.use {
            val bitmap = it.toBitmap()
            val result = GlobalTranslateApi.impl?.translateBitmap(applicationContext, bitmap) ?: 1
            if (result == 1) {
                scheduleCapture()
            }
        }
    }

    /**
     * Runs on backgroundHandler. Without a "data" extra nothing happens, and projecting stays
     * false.
     */
    private fun startProjection(intent: Intent) {
        val resultCode = intent.getIntExtra("result_code", 0)
        val data = intent.getParcelableExtra<Intent>("data")
        data?.run {
            frameScheduled = false
            frameDelayMs = 200

            // The result code and data intent come from the screen-capture permission grant. The
            // callback is registered with backgroundHandler, so onStop also arrives there.
            mediaProjection = projectionManager.getMediaProjection(resultCode, this)
            mediaProjection?.registerCallback(projectionCallback, backgroundHandler)

            val metrics = DisplayMetrics()
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            // getRealMetrics includes the system bars. On a 1080x2400 panel the reader and the
            // display are both 1080x2400, and one RGBA_8888 frame takes 1080*2400*4 = 10,368,000
            // bytes.
            display.getRealMetrics(metrics)

            val width = metrics.widthPixels
            val height = metrics.heightPixels
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "record_screen",
                width,
                height,
                Resources.getSystem().displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader?.surface,
                null,
                backgroundHandler
            )
            // The listener is attached after the virtual display exists, and its callbacks go
            // through backgroundHandler, the same handler as processImage.
            imageReader?.setOnImageAvailableListener(imageListener, backgroundHandler)
            ProjectionState.projecting = true
        }
    }

    /**
     * Runs on the Binder caller's thread, not on backgroundHandler. Once latestText is set, the
     * same point always gives the same block until the cache is cleared.
     */
    private fun detectTextBlock(x: Int, y: Int): Text.TextBlock? {
        latestText?.let {
            return it.findTextBlockAt(x, y)
        }
        // Returns null when the reader is gone or no new frame has arrived since the last acquire.
        val latestImage = imageReader?.acquireLatestImage() ?: return null
        val result = recognizeText(latestImage).also {
            latestText = it
        }
        val textBlock = result.findTextBlockAt(x, y)
        println("textBlock===" + textBlock?.text)
        Logger.info(TAG, textBlock?.text.toString())
        return textBlock
    }

    /**
     * The flag and the cache are cleared at once, but the release runs later on backgroundHandler.
     * isProjecting can therefore report false while the display still exists.
     */
    private fun stopProjection() {
        backgroundHandler.post {
            releaseProjection()
        }

        ProjectionState.projecting = false
        latestText = null
    }

    private fun releaseProjection() {
        virtualDisplay?.release()
        // Unregistering comes before stop() so that stopping does not run
        // projectionCallback.onStop again.
        mediaProjection?.unregisterCallback(projectionCallback)
        mediaProjection?.stop()
        imageReader?.close()

        virtualDisplay = null
        mediaProjection = null
        imageReader = null
    }

    inner class ProjectionBinder(intent: Intent) : Binder() {
        fun getTextBlock(x: Int, y: Int): Text.TextBlock? {
            return detectTextBlock(x, y)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        Logger.debug(TAG, "onBind")
        return ProjectionBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(packageChangeReceiver, IntentFilter(BROADCAST_ACTION_PACKAGE_CHANGED))
        getStatusBarHeight()
    }

    /**
     * The notification channel must exist before startForeground is given a notification on that
     * channel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Logger.debug(TAG, "onStartCommand, flags:$flags, startId:$startId, action:$action")
        when (action) {
            ACTION_START_MEDIA_PROJECTION -> {
                val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setNumber(0)
                    .build()
                // IMPORTANCE_NONE and the disabled badge, lights and vibration keep the required
                // foreground notification from showing.
                val channel = NotificationChannelCompat.Builder(
                    NOTIFICATION_CHANNEL_ID,
                    NotificationManagerCompat.IMPORTANCE_NONE,
                )
                    .setName(NOTIFICATION_CHANNEL_NAME)
                    .setDescription("media projection")
                    .setShowBadge(false)
                    .setLightsEnabled(false)
                    .setVibrationEnabled(false)
                    .build()
                val manager = NotificationManagerCompat.from(applicationContext)
                manager.createNotificationChannel(channel)

                startForeground(
                    NOTIFICATION_ID, notification,
                )

                backgroundHandler.post {
                    // Matching ACTION_START_MEDIA_PROJECTION means intent was not null, so the !!
                    // inside the posted lambda cannot fail.
                    startProjection(intent!!)
                }
            }

            ACTION_DETECT_TEXT_START -> {
            }

            ACTION_DETECT_TEXT_STOP -> {
                latestText = null
            }
            ACTION_REMOVE_OVERLAY -> {
            }
            ACTION_CAPTURE_SNAPSHOT -> {
                // The 200 ms delay matches the initial frameDelayMs, which gives the screen time
                // to update before the latest frame is read.
                backgroundHandler.postDelayed({
                    processLatestImage()
                }, 200L)
            }
        }
        // With START_NOT_STICKY, a killed service is not restarted with a null intent, so the
        // projection is only rebuilt from an explicit start command.
        return START_NOT_STICKY
    }

    /**
     * Teardown goes through stopProjection first. The release it posts runs later on
     * backgroundHandler, after the receiver and the notification are removed here.
     */
    override fun onDestroy() {
        stopProjection()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageChangeReceiver)
        val manager = NotificationManagerCompat.from(applicationContext)
        manager.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }
}
