/*
 * Supplies the system side of a screen capture that Robolectric lacks, so tests can drive the
 * capture flow end to end. consent() builds the result data that carries this binder back to the
 * app. Once the service is projecting, show() pushes a bitmap through the service's ImageReader as
 * if the virtual display had drawn it. await() polls for a result while moving the main looper and
 * its fake clock forward. The only state is stopped; it is set by the binder's stop() on whichever
 * thread calls it, which is why it is volatile.
 */
package com.cylerex.inner.media.projection

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The device's part of a media projection, which Robolectric lacks: the system's projection token
 * that the capture dialog hands back, and the screen that fills the virtual display.
 */
class ProjectionDevice : IMediaProjection.Stub() {
    /** Set when the app stops (releases) the projection. */
    @Volatile
    var stopped = false

    /** The data Intent the system's capture dialog returns with RESULT_OK. */
    fun consent(): Intent = Intent().putExtras(Bundle().apply {
        // The platform's MediaProjectionManager reads the projection binder from the result data
        // under this key, so the app ends up talking to this object.
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this@ProjectionDevice)
    })

    /**
     * Puts [screen] on the virtual display: draws it into the surface of the service's ImageReader
     * (the display's sink) and posts it, which queues a frame and calls the reader's listener.
     * Under NATIVE graphics only lockHardwareCanvas draws into the buffer (lockCanvas gives 0x0).
     */
    fun show(service: MediaProjectionService, screen: Bitmap) {
        // The field is private to the service, so it is reached by reflection; renaming it in the
        // service makes this throw NoSuchFieldException.
        val field = MediaProjectionService::class.java.getDeclaredField("imageReader")
        field.isAccessible = true
        val surface = (field.get(service) as ImageReader).surface
        val canvas = surface.lockHardwareCanvas()
        canvas.drawBitmap(screen, 0f, 0f, null)
        surface.unlockCanvasAndPost(canvas)
    }

    companion object {
        /**
         * Runs the main looper and the (fake) clock on in 50 ms steps, as real time would pass,
         * until [result] gives non-null; up to 30 s. The clock must move for the service's
         * delayed reads on its handler thread.
         */
        fun <T> await(what: String, result: () -> T?): T {
            // 600 steps of 50 ms give the 30 s limit. Each step moves the fake clock and also
            // sleeps in real time, so threads outside the looper get time to progress.
            repeat(600) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // Only a non-null result ends the wait. A yes/no check must therefore turn false
                // into null, as callers do with takeIf.
                result()?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("timed out waiting for $what")
        }
    }

    /**
     * The binder answers as a valid, video-only projection that is tied to no task. Flags pass
     * through unchanged, and callbacks are dropped, so the app never hears a stop from this side.
     */
    override fun start(callback: IMediaProjectionCallback?) {}
    override fun stop() { stopped = true }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback?) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
