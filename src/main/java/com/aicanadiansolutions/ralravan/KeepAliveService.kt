// Foreground service keeping the app alive, with a notification showing the intent's title and text.
package com.aicanadiansolutions.ralravan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Started service that runs in the foreground with an ongoing low-importance notification showing
 * the title and text extras of the intent that started it.
 */
class KeepAliveService : Service() {
    /**
     * Returns null, so no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O a builder needs a channel id, so the channel is created on each start
        // command.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.keep_alive_channel), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // A null intent, which a sticky restart delivers, leaves the title and text null.
        val notification = builder.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(intent?.getStringExtra("title"))
            .setContentText(intent?.getStringExtra("text"))
            .setOngoing(true)
            .build()
        // Each start command posts under the same id, so the notification is replaced with the
        // latest title and text.
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    companion object {
        const val CHANNEL_ID = "keep_alive"
        const val NOTIFICATION_ID = 1
    }
}
