/*
 * Tests the path from an AutoDownload push, through the retry worker, to finished downloads,
 * against the file server that Host.serve starts before each test. A push with PushId p9 is fed
 * straight into the messaging service, and Host.settle runs each piece of enqueued work at most
 * once. Results are checked through the loadDownloads channel call, the saved files, the retry
 * work's state and the push_notification_check_data_again flag.
 */
package com.torneza

import android.os.Bundle
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import app.push.FileNameResolver
import app.push.PreferencesManager
import com.google.firebase.messaging.RemoteMessage
import com.torneza.worker.RetryDownloadWorker
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.Executors

class AutoDownloadTest : AppTest() {
    /**
     * Read from Flutter's preferences file; it is false when the key is absent.
     */
    private val checkAgain get() = flutterPrefs().getBoolean("push_notification_check_data_again", false)
    /**
     * single() fails the test unless exactly one retry work exists.
     */
    private val retryWork get() = WorkManager.getInstance(app).getWorkInfosByTag(RetryDownloadWorker::class.java.name).get().single()

    @Before
    fun serve() {
        Host.serve()
    }

    private fun push(content: String) {
        val data = Bundle().apply {
            putString("Type", "AutoDownload")
            putString("PushId", "p9")
            putString("Content", content)
        }
        Robolectric.setupService(CustomFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))
    }

    private fun episode(id: String) = """{"Id":"$id","ParentId":"4","Title":"Episode $id","ImageUrl":"x"}"""

    @Test
    fun allowedPushQueuesAndDownloadsSubtitleAndDefaultQuality() {
        val dart = startMainActivity().dart
        push(episode("42"))
        assertTrue(flutterPrefs().getString("push_notification_data", "")!!.contains("AutoDownload"))
        Host.settle()

        @Suppress("UNCHECKED_CAST")
        val downloads = dart.call("torneza/downloader", "loadDownloads", null)!!.value as List<Map<String, Any?>>
        val (subtitles, videos) = downloads.partition { it["isSrt"] == true }
        val subtitle = subtitles.single()
        val video = videos.single()
        assertEquals(42, video["contentId"])
        // The URL carries quality 720 and the push id, and the push id is what makes
        // DownloadWorker count the download as automatic.
        assertTrue((video["url"] as String).endsWith("/files/episode42.mp4?quality=720&PushId=p9"))
        assertEquals(video["srtKey"], subtitle["srtKey"])
        // 3 is TaskStatus.COMPLETE, for both the subtitle and the video.
        assertEquals(listOf(3, 3), listOf(subtitle["status"], video["status"]))
        val saveDir = FileNameResolver().getSaveDir(app)
        assertArrayEquals(File("stubs/data/files/episode42.mp4").readBytes(), File(saveDir, "episode42.mp4").readBytes())
        assertTrue(File(saveDir, "episode42.srt").exists())
        assertFalse(checkAgain)
    }

    @Test
    fun retriesWhileNotAllowedOrUnknown() {
        // Each id runs in a fresh process with a fresh server. After one settle, the retry work
        // has run once, stays ENQUEUED for its retry and has set the flag.
        for (id in listOf("7", "999")) {
            Host.launch()
            Host.serve()
            push(episode(id))
            Host.settle()
            assertEquals(WorkInfo.State.ENQUEUED, retryWork.state)
            assertEquals(1, retryWork.runAttemptCount)
            assertTrue(checkAgain)
        }
    }

    @Test
    fun malformedPayloadEndsWithoutRetry() {
        push("""{"Title":"no id"}""")
        Host.settle()
        // A payload without an Id ends the worker with success, not with a retry.
        assertEquals(WorkInfo.State.SUCCEEDED, retryWork.state)
    }

    @Test
    fun givesUpPastThirtyRetriesAndClearsTheFlag() {
        // Sets the flag first, so the test can see the worker clear it.
        PreferencesManager.init(app, "FlutterSharedPreferences", 0).putBoolean("push_notification_check_data_again", true)
        val worker = TestWorkerBuilder.from(app, RetryDownloadWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("data_notification" to episode("42"))).setRunAttemptCount(31).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
        assertFalse(checkAgain)
    }
}
