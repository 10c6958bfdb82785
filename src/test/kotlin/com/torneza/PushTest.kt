/*
 * Runs the Firebase messaging service under Robolectric and checks how it stores and posts device
 * tokens, builds notifications from data messages, and forwards each Firebase event to PushPole.
 * Tokens are posted to the ApiServer, which keeps them by the DeviceId header and answers true
 * only when token and id are both non-empty. PushPole.HANDED records each hand-off in call order.
 */
package com.torneza

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.pushpole.sdk.PushPole
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Created on first use, after whatever the test has set up before that.
     */
    private val service by lazy { Robolectric.setupService(CustomFirebaseMessagingService::class.java) }
    /**
     * need_to_resend_token stays true while a token has not reached the server.
     */
    private val needResend get() = flutterPrefs().getBoolean("need_to_resend_token", false)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Builds a data message whose entries are the given string pairs.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun firstOrChangedTokenIsStoredAndPosted() {
        val server = Host.serve()
        startMainActivity()
        service.onNewToken("t1")
        // The token is stored in the Flutter preferences at once; the post is checked only after
        // Host.idle().
        assertEquals("t1", flutterPrefs().getString("token_firebase", null))
        Host.idle()
        assertEquals("t1", server.tokens["robolectric-device"])
        assertFalse(needResend)

        service.onNewToken("t2")
        Host.idle()
        assertEquals("t2", flutterPrefs().getString("token_firebase", null))
        assertEquals("t2", server.tokens["robolectric-device"])
    }

    @Test
    fun unchangedTokenSendsNothing() {
        val server = Host.serve()
        startMainActivity()
        service.onNewToken("t1")
        Host.idle()
        // Clearing the server's record shows whether the same token is posted again.
        server.tokens.clear()
        service.onNewToken("t1")
        Host.idle()
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun unsentTokenIsSentAgainOnNextLaunch() {
        // No server runs yet, so the token is not stored anywhere and the flag stays set; the next
        // launch sends it once a server is up.
        startMainActivity()
        service.onNewToken("t1")
        Host.idle()
        assertTrue(needResend)

        val server = Host.serve()
        startMainActivity()
        Host.idle()
        assertEquals("t1", server.tokens["robolectric-device"])
        assertFalse(needResend)
    }

    @Test
    fun openUrlPushShowsNotificationThatOpensTheUrl() {
        val image = Host.serve().base + "/files/icon.png"
        val content = JSONObject().put("Title", "News").put("Description", "A new episode")
            .put("Url", "https://example.org/news").put("LargeIcon", image).put("BigPicture", image)
        service.onMessageReceived(message("Type" to "OpenUrl", "Content" to content.toString()))

        assertTrue(flutterPrefs().getString("push_notification_data", "")!!.contains("OpenUrl"))
        // The OpenUrl notification is posted under id 10, and the raw payload is also kept in
        // push_notification_data.
        val notification = notifications.getNotification(10)
        assertEquals("News", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("A new episode", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // Tapping it opens the pushed Url.
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(notification.contentIntent).savedIntent.data)
        assertNotNull(notification.getLargeIcon())
        // The BigPicture image lands under an extra whose key starts with EXTRA_PICTURE.
        assertTrue(notification.extras.keySet().any { it.startsWith(NotificationCompat.EXTRA_PICTURE) })
    }

    @Test
    fun payloadWithoutTypeOrContentIsDropped() {
        // A payload missing either Type or Content posts nothing.
        service.onMessageReceived(message("Content" to """{"Title":"T","Description":"D","Url":"https://example.org"}"""))
        service.onMessageReceived(message("Type" to "OpenUrl"))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun pushSdkTakesEachFirebaseEvent() {
        val error = Exception("not sent")
        val received = message("Type" to "None", "Content" to "{}")
        service.onDeletedMessages()
        service.onMessageSent("m1")
        service.onSendError("m2", error)
        service.onMessageReceived(received)
        service.onNewToken("t1")
        Host.idle()
        // initialize comes from app startup; each event after it is forwarded in call order, with
        // its arguments as given.
        assertEquals(listOf(listOf("initialize", true), listOf("deletedMessages"), listOf("messageSent", "m1"),
            listOf("sendError", "m2", error), listOf("messageReceived", received), listOf("newToken", "t1")),
            PushPole.HANDED.toList())
    }
}
