/*
 * Starts the app and its main activity under Robolectric and checks what they wire up: startup
 * values, the downloader and "com.torneza/sentry" channels, the relay of push broadcasts to Dart,
 * and the replay of a kept push payload at launch. Channel calls go through the activity's
 * DartExecutor, and Dart-bound messages are read back with sentToDart.
 */
package com.torneza

import android.content.Intent
import androidx.work.WorkManager
import app.push.PreferencesManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.pushpole.sdk.PushPole
import com.torneza.worker.RetryDownloadWorker
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun appStartsAndDartReachesItsChannels() {
        assertEquals("robolectric-device", App.deviceId)
        // App startup hands PushPole exactly one initialize, with true.
        assertEquals(listOf("initialize", true), PushPole.HANDED.single())
        assertTrue(App.analytics is FirebaseAnalytics)

        val activity = startMainActivity()
        assertNotNull(PreferencesManager.getInstance())
        // An empty task list replies "success []".
        assertEquals("success []", activity.dart.call("torneza/downloader", "loadTasks", null).toString())
        assertEquals("success Success", activity.dart.call("com.torneza/sentry", "sendLog", mapOf("log" to "hi")).toString())
    }

    @Test
    fun logChannelRepliesSuccessToEachLogMethod() {
        val dart = startMainActivity().dart
        assertEquals("success Success", dart.call("com.torneza/sentry", "sendLogStackTrace",
            mapOf("message" to "boom", "stackTrace" to "at main")).toString())
        assertEquals("success Success", dart.call("com.torneza/sentry", "firebase",
            mapOf("key" to "screen_view", "params" to "home")).toString())
    }

    @Test
    fun logChannelRefusesNullLogAndIgnoresUnknownMethods() {
        val dart = startMainActivity().dart
        // The two spaces show that the error message itself begins with a space.
        assertEquals("error invalid_data  Log is null!", dart.call("com.torneza/sentry", "sendLog", mapOf<String, Any>()).toString())
        // An unknown method gets neither a result nor notImplemented.
        assertEquals("no reply", dart.call("com.torneza/sentry", "unknown", null).toString())
    }

    @Test
    fun pushBroadcastReachesDartWhileResumed() {
        startMainActivity()
        // The broadcast's data string is parsed and sent to Dart wrapped under a "data" key.
        app.sendBroadcast(Intent("com.torneza.ReceivePush").putExtra("data", """{"Title":"Hi"}"""))
        Host.idle()
        assertEquals(listOf("""{"data":{"Title":"Hi"}}"""),
            sentToDart("com.torneza/pushpolenotification", "Torneza#onNotificationReceived"))
    }

    @Test
    fun pushRelaySendsEmptyObjectForBadDataAndNothingAfterPause() {
        val activity = startMainActivity()
        app.sendBroadcast(Intent("com.torneza.ReceivePush").putExtra("data", "not json"))
        Host.idle()
        activity.pause()
        app.sendBroadcast(Intent("com.torneza.ReceivePush").putExtra("data", """{"Title":"Hi"}"""))
        Host.idle()
        // Unparseable data is sent as {}, and the broadcast after pause sends nothing.
        assertEquals(listOf("{}"), sentToDart("com.torneza/pushpolenotification", "Torneza#onNotificationReceived"))
    }

    @Test
    fun keptPayloadIsHandledAgainOnLaunchWhenAskedTo() {
        val retries = { WorkManager.getInstance(app).getWorkInfosByTag(RetryDownloadWorker::class.java.name).get() }
        // An AutoDownload payload kept in the Flutter preferences; a launch with only this
        // schedules no RetryDownloadWorker.
        flutterPrefs().edit()
            .putString("push_notification_data", """{"Type":"AutoDownload","Content":"{\"Id\":\"42\"}"}""").commit()
        startMainActivity()
        assertTrue(retries().isEmpty())

        // With the check-again flag set, the next launch schedules exactly one retry.
        flutterPrefs().edit().putBoolean("push_notification_check_data_again", true).commit()
        startMainActivity()
        assertEquals(1, retries().size)
    }
}
