/*
 * On each broadcast it shows a low-priority notification titled with the current time in
 * milliseconds. On Android 8.0 and later it first creates the silent channel that notification
 * uses.
 */
package com.torneza.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torneza.R
import app.push.NullChecks

class DailyAlarmReceiver : BroadcastReceiver() {

    private fun showDailyNotification(context: Context, message: String) {
        // Notification channels exist only from API 26 (O). This ID has to match the one given to
        // the builder below, or the notification is not shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel("Torneza channel", "Alarm Manager", importance)
            notificationChannel.description = "This is Alarm Manager"
            notificationChannel.setSound(null, null)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(context, "Torneza channel")
            .setContentTitle(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // The fixed ID 68 makes each new notification replace the earlier one instead of stacking.
        // setOnlyAlertOnce keeps those replacements from alerting again.
        NotificationManagerCompat.from(context).notify(68 ,notification.build())
    }

    override fun onReceive(context: Context, intent: Intent?) {
        NullChecks.requireValid(this, "DailyAlarmReceiver daily start")

        // The title is the raw millisecond count as text, such as 1234567890123, not a formatted
        // time.
        val messageText = System.currentTimeMillis().toString()
        showDailyNotification(context, messageText)
    }
}
