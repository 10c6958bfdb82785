/*
 * Builds and posts a notification that opens a URL when tapped, optionally decorated with images
 * loaded through FileNameResolver. On Android 8 and later, show first registers the channel. It
 * then wires an ACTION_VIEW intent for the URL and layers the large icon and big-picture style
 * onto the builder before posting under a fixed ID.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torneza.R

class NotificationHelper {
    /**
     * Skips null or empty names, and leaves the builder unchanged when loadBitmap yields null.
     */
    private fun setLargeIcon(largeIcon: String?, builder: NotificationCompat.Builder) {
        if (largeIcon != null && largeIcon.isNotEmpty()) {
            val resolver = FileNameResolver()
            val bitmap = resolver.loadBitmap(largeIcon)
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }
        }
    }

    fun show(
        context: Context,
        title: String,
        desc: String,
        url: String,
        largeIcon: String?,
        bigPicture: String?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // This ID must match the one passed to NotificationCompat.Builder below, or the
            // notification has no registered channel. Creating the channel on every call with the
            // same ID does not add a second channel.
            val CHANNEL_ID = "MovieHub"
            val mChannel = NotificationChannel(CHANNEL_ID, "News", importance)
            mChannel.description = ""
            mChannel.setSound(null, null);
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(mChannel)
        }
        val notificationIntent = Intent(Intent.ACTION_VIEW)
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.data = Uri.parse(url)
        val intent =
            PendingIntent.getActivity(context, 0, notificationIntent, 0)
        val builder = NotificationCompat.Builder(context, "MovieHub")
            .setContentTitle(title)
            .setContentText(desc)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .setPriority(NotificationCompat.PRIORITY_LOW)


        setLargeIcon(largeIcon, builder)

        // The style is attached when either name is non-null, even if it is empty. In that case no
        // bitmap is loaded for it, and the expanded view shows only the title and summary.
        if (bigPicture != null || largeIcon != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
            if (bigPicture != null && bigPicture.isNotEmpty()) {
                val resolver = FileNameResolver()
                bigPictureStyle.bigPicture(resolver.loadBitmap(bigPicture))
            }
            if (largeIcon != null && largeIcon.isNotEmpty()) {
                val resolver = FileNameResolver()
                bigPictureStyle.bigLargeIcon(resolver.loadBitmap(largeIcon))
            }
            bigPictureStyle.setBigContentTitle(title)
            bigPictureStyle.setSummaryText(desc)
            builder.setStyle(bigPictureStyle)
        }
        val notificationManager = NotificationManagerCompat.from(context)
        // The ID is constant, so each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(10, builder.build())
    }
}
