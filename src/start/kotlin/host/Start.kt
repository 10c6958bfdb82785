/*
 * Drives the app through a script of steps inside one Robolectric test. It launches a fresh
 * process through Host and starts the main activity and the messaging service. Then it reads each
 * line that is not blank and not a # comment, substitutes the placeholders, dispatches on the
 * first word and prints what changed. After every step, Host.idle lets the threads finish, and
 * report prints new started activities plus only those notifications and work states whose text
 * differs from the last print. An unknown first word throws and ends the run.
 */
package host

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.messaging.RemoteMessage
import com.torneza.CustomFirebaseMessagingService
import com.torneza.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: launches the app under Robolectric, then plays the hosts' part from a file of steps
 * (-Dsteps=FILE, one step a line; see the README) and prints what the app does.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class Start {
    /**
     * Last printed line for each notification id and each work id, so that report prints only
     * changes.
     */
    private val shown = HashMap<Int, String>()
    private val workStates = HashMap<String, String>()

    @Test
    fun run() {
        val app = Host.launch()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.setupService(CustomFirebaseMessagingService::class.java)
        report()
        // Value of the last call reply, substituted for {reply} so a later step can reuse it. It
        // is empty when the reply or its value was null.
        var lastReply = ""
        for (line in File(System.getProperty("steps", "example/steps.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            // {server} becomes empty before any server step. {reply} is replaced last, so a
            // reply's own text is not expanded again.
            val text = line.trim().replace("{server}", Host.server?.base ?: "").replace("{files}", app.filesDir.path)
                .replace("{reply}", lastReply)
            // The verb is the text up to the first space, and rest is empty when there is none;
            // for example, work gives the verb work and an empty rest.
            val verb = text.substringBefore(' ')
            val rest = text.substringAfter(' ', "")
            when (verb) {
                "server" -> Host.serve(if (rest.isEmpty()) File("stubs/data") else File(rest))
                "call" -> {
                    // A call step holds a channel, a method and optional JSON arguments, split on
                    // the first two spaces only, so the arguments may contain spaces.
                    val parts = rest.split(' ', limit = 3)
                    // Wrapping the text in brackets lets a bare number, string or null parse as
                    // JSON.
                    val arguments = parts.getOrNull(2)?.let { fromJson(JSONArray("[$it]").get(0)) }
                    val reply = activity.get().flutterEngine.dartExecutor.call(parts[0], parts[1], arguments)
                    println("reply: ${reply ?: "no handler"}")
                    lastReply = reply?.value?.toString() ?: ""
                }
                "token" -> service.onNewToken(rest)
                "message" -> service.onMessageReceived(RemoteMessage(bundleOf(JSONObject(rest))))
                "broadcast" -> app.sendBroadcast(Intent(rest.substringBefore(' ')).putExtras(bundleOf(JSONObject(rest.substringAfter(' ', "{}")))))
                "receive" -> (Class.forName(rest.substringBefore(' ')).getDeclaredConstructor().newInstance() as BroadcastReceiver)
                    .onReceive(app, Intent(rest.substringAfter(' ', "")))
                "work" -> Host.settle()
                "pause" -> activity.pause()
                "resume" -> activity.resume()
                "recreate" -> activity.recreate()
                "viewer" -> Host.installViewer(rest)
                else -> throw IllegalArgumentException("unknown step: $line")
            }
            Host.idle()
            report()
        }
    }

    /**
     * Copies each top-level key as a string extra, as a push message or broadcast carries them.
     */
    private fun bundleOf(json: JSONObject) = Bundle().apply { json.keys().forEach { putString(it, json.getString(it)) } }

    /**
     * Turns parsed JSON into plain maps and lists recursively, with JSONObject.NULL as null, so
     * the channel receives standard types.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun report() {
        val app = Host.app
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in notifications.activeNotifications) {
            val extras = posted.notification.extras
            val line = "notification ${posted.id} [${posted.notification.channelId}] " +
                "${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}"
            // put returns the previous line, so a line prints only when it is new or has changed.
            if (shown.put(posted.id, line) != line) println(line)
        }
        while (true) {
            // Drains the queue of started activities, so each one is printed once.
            val started = shadowOf(app).nextStartedActivity ?: break
            println("activity started: $started")
        }
        val all = WorkQuery.fromStates(*WorkInfo.State.values())
        for (info in WorkManager.getInstance(app).getWorkInfos(all).get()) {
            // Names the work by the tag that ends in Worker, cut to its simple class name; first
            // throws if no such tag exists.
            val line = "work ${info.id} ${info.tags.first { it.endsWith("Worker") }.substringAfterLast('.')}: ${info.state}"
            if (workStates.put(info.id.toString(), line) != line) println(line)
        }
    }
}
