/*
 * A foreground service that holds a screen-capture MediaProjection and a partial wake lock while
 * it runs. onStartCommand posts an ongoing low-priority notification, which carries the
 * media-projection service type on API 29+. It then takes a fresh 30-minute wake lock. When the
 * intent carries a nonzero RESULT_CODE and RESULT_DATA, it creates the projection from them. The
 * projection sits in the companion object where other code can read it, and onDestroy stops it and
 * releases the lock.
 */
package com.bribevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class ScreenCaptureService : Service() {

    companion object {
        const val CHANNEL_ID = "bribevik_screen_capture"
        const val NOTIFICATION_ID = 1001
        /**
         * Set by onStartCommand and cleared by onDestroy; it stays null until a start carries
         * usable extras.
         */
        var mediaProjection: MediaProjection? = null
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives 0, which skips projection creation below.
        val resultCode = intent?.getIntExtra("RESULT_CODE", 0) ?: 0
        // API 33+ uses the typed getParcelableExtra; older levels use the untyped one.
        val resultData: Intent? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra("RESULT_DATA", Intent::class.java)
        } else {
            intent?.getParcelableExtra("RESULT_DATA")
        }

        createNotificationChannel()
        val notification = createNotification()
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Entering the foreground first means the projection below is created while the
            // service is already a foreground service.
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Acquire a PARTIAL_WAKE_LOCK to keep CPU and Java scheduling alive when the screen is off
        try {
            // A start while running replaces the lock of the previous start, so that one is released
            wakeLock?.let { if (it.isHeld) it.release() }
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BribeVik::ScreenCaptureWakeLock")
            // 30 * 60 * 1000 ms is 1,800,000 ms; the lock lapses on its own after that even if
            // onDestroy never runs.
            wakeLock?.acquire(30 * 60 * 1000L) // Safety timeout of 30 mins
        } catch (e: Exception) {
            // Failing to get the lock does not stop the service; capture goes on without it.
            e.printStackTrace()
        }

        if (resultCode != 0 && resultData != null) {
            val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData)
        }

        // Asks the system to restart the service after it is killed; such a restart has no intent
        // and so creates no projection.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound; creating a channel that already
            // exists has no effect.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "BribeVik Screen Capture",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("BribeVik Live Screen Broadcast")
            .setContentText("Screen capture background service active")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stopping the projection here ends capture along with the service, and the shared slot is
        // cleared so no stale projection stays readable.
        mediaProjection?.stop()
        mediaProjection = null
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        super.onDestroy()
    }
}
