/*
 * Acts as a transparent trampoline activity for screen translation, with no transition animations.
 * An intent whose "keyboard" extra is true, as Starter sends, finishes the activity at once and
 * starts global translation. Any other intent asks the system for screen-capture consent through
 * projectionLauncher. The consent result goes to onProjectionResult in the companion, which starts
 * media projection on success and closes the activity 300 ms later either way.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.log.LogConfig
import app.statusbar.startMediaProjection
import com.cylerex.open.global.GlobalTranslateApi

class ProjectionPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the opening transition is suppressed; onPause and finish
        // repeat the call for the closing side.
        overridePendingTransition(0, 0)
        val window: Window? = window
        if (window != null) {
            window.statusBarColor = Color.TRANSPARENT
            // Lets content draw under the transparent status bar, so the activity shows no visible
            // bar.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(Color.TRANSPARENT)
        }
        super.onCreate(savedInstanceState)

        // A recreated activity gets the pending capture result back; it asks no second time.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0,0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0,0)
    }

    fun handleIntent(intent: Intent?) {
        // A null intent or a missing extra counts as false, so that case takes the
        // capture-permission path.
        val fromKeyboard = intent?.getBooleanExtra("keyboard", false) ?: false
        LogConfig.Logger.info("SkyTest", "keyboard:$fromKeyboard")
        if (fromKeyboard) {
            finish()
            // Uses the application context because this activity has already been told to finish.
            GlobalTranslateApi.startGlobalTranslate(applicationContext)
        } else {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The consent result comes back asynchronously through projectionLauncher's callback,
            // not here.
            projectionLauncher.launch(manager.createScreenCaptureIntent())
            LogConfig.Logger.debug("Permission", "request screen capture permission")
        }
    }

    /**
     * Registered in a property initializer, during construction, because activity result callbacks
     * must be registered before the activity reaches STARTED.
     */
    val projectionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onProjectionResult(this, result)
        }

    companion object {

        var launchCount = 0

        private fun finishActivity(activity: ProjectionPermissionActivity) {
            activity.finish()
        }

        private fun onProjectionResult(activity: ProjectionPermissionActivity, result: androidx.activity.result.ActivityResult) {
            val resultCode = result.resultCode
            val data = result.data
            if (resultCode == Activity.RESULT_OK) {
                // Only reached on RESULT_OK; the result intent is passed on unchanged with its
                // code.
                activity.startMediaProjection(
                    resultCode = resultCode,
                    data = data
                )
                LogConfig.Logger.debug("Permission", "startMediaProjectionService")
            } else {
                LogConfig.Logger.error("Permission", "onActivityResult, resultCode is $resultCode")
            }
            // Runs on both paths, so a denied or cancelled request also closes the activity, 300
            // ms after the result arrives.
            Handler(Looper.getMainLooper()).postDelayed({ finishActivity(activity) }, 300)
        }
    }

    object Starter {
        /**
         * Always sets keyboard to true, so this entry point never asks for capture consent;
         * NEW_TASK lets a non-activity context start it.
         */
        fun start(context: Context) {
            Intent(context, ProjectionPermissionActivity::class.java).apply {
                putExtra("keyboard", true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also {
                context.startActivity(it)
            }
        }
    }
}
