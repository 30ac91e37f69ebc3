/*
 * Handles binds to a translation service. Each bind reads the app_key, app_secret and referrener
 * extras and initializes GlobalTranslateApi with them. It then returns a new TranslateServiceImpl
 * tied to the caller's package.
 */
package com.cylerex.inner.overlay.aidl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.log.LogConfig
import app.translate.connection.TranslateServiceImpl
import com.cylerex.open.global.GlobalTranslateApi

class FullTranslateService : Service() {
    override fun onBind(intent: Intent?): IBinder {
        // A missing key or secret becomes an empty string, while the referrer stays nullable.
        val key = intent?.getStringExtra("app_key") ?: ""
        val secret = intent?.getStringExtra("app_secret") ?: ""
        val pkg = intent?.getStringExtra("referrener")
        GlobalTranslateApi.init(key, secret)
        GlobalTranslateApi.impl?.setCredentials(key, secret)
        GlobalTranslateApi.impl?.setCallbackContext(applicationContext, pkg)
        LogConfig.Logger.error("AIDLService", "onBind, pkg:$pkg")
        return TranslateServiceImpl(applicationContext, pkg)
    }
}
