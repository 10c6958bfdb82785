/*
 * Checks the app's broadcast receivers: the daily alarm, called directly, must post a quiet
 * notification; the boot receiver, reached by broadcast, must post nothing and schedule no
 * downloads.
 */
package com.torneza

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.torneza.receivers.BootCompleteReceiver
import com.torneza.receivers.DailyAlarmReceiver
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReceiversTest : AppTest() {
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun dailyAlarmPostsASilentLowPriorityNotificationTitledWithTheTime() {
        val before = System.currentTimeMillis()
        DailyAlarmReceiver().onReceive(app, Intent())
        val notification = shadowOf(notifications).getNotification(68)
        // The title is the current time in milliseconds, so it must fall between the readings
        // taken before and after the call.
        val title = notification.extras.getString(NotificationCompat.EXTRA_TITLE)!!.toLong()
        assertTrue(title in before..System.currentTimeMillis())
        assertEquals(NotificationCompat.PRIORITY_LOW, notification.priority)
        // Low importance and no sound on the channel keep the alarm silent.
        val channel = notifications.getNotificationChannel(notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
    }

    @Test
    fun bootCompletedRunsTheReceiverAndNothingMore() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Exactly one receiver answers BOOT_COMPLETED.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).single() is BootCompleteReceiver)
        app.sendBroadcast(boot)
        Host.idle()
        // It posts no notification and schedules no download work.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("flutter_download_task").get().isEmpty())
    }
}
