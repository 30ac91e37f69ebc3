/*
 * Bound service that hands each client a new empty Binder and does no extra setup on creation.
 */
package com.cylerex.inner.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class FloatingService : Service() {
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
    }
}
