/*
 * Drives the "torneza/downloader" channel as Dart would, through the DartExecutor of a started
 * main activity, and checks what each method leaves behind: task and download rows, WorkManager
 * work, files in app storage, notifications and messages sent back to Dart. Most tests enqueue a
 * file from the local ApiServer, let the work run with Host.settle(), then assert on the stored
 * task. slowFile and startSlowDownload add a transfer that stalls halfway until the gate latch
 * opens, so pause, cancel and resume act on a download in flight. Each such test opens the gate
 * before settling; otherwise the server thread holds the connection for up to ten seconds.
 */
package com.torneza

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import apiserver.ApiServer
import app.download.DownloadDbHelper
import app.download.TaskStatus
import com.torneza.downloader.TaskDao
import com.torneza.downloader.TaskInfo
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DownloaderTest : AppTest() {
    private lateinit var server: ApiServer
    private lateinit var dart: io.flutter.embedding.engine.dart.DartExecutor
    /**
     * Each byte is its index cut to 8 bits (index 300 holds 44), so a resumed tail joined at an
     * offset that is not a multiple of 256 fails the whole-array comparisons.
     */
    private val big = ByteArray(200_000) { it.toByte() }
    /**
     * Holds the slow handler after its first half; JUnit builds a new instance per test, so each
     * test starts with a closed latch.
     */
    private val gate = CountDownLatch(1)

    @Before
    fun start() {
        server = Host.serve()
        dart = startMainActivity().dart
    }

    /**
     * The !! turns a null from DartExecutor.call, which means no handler joined the channel, into
     * an immediate failure.
     */
    private fun call(method: String, args: Any? = null) = dart.call("torneza/downloader", method, args)!!

    /**
     * Map + lets extra replace any default with the same key, such as a different saved_dir.
     * file_name is the last URL segment, so ".../files/sample.txt" is saved in app.filesDir as
     * sample.txt, the path the tests read back.
     */
    private fun enqueue(contentId: String, url: String, extra: Map<String, Any> = emptyMap()) = call("enqueue", mapOf(
        "url" to url, "saved_dir" to app.filesDir.path, "file_name" to url.substringAfterLast('/'), "headers" to "",
        "contentId" to contentId, "show_notification" to true, "open_file_from_notification" to true,
        "requires_storage_not_low" to false, "save_in_public_storage" to false, "title" to "Title $contentId") + extra)

    /**
     * Reads the task row straight from the database, bypassing the channel; null when no row has
     * that content id, which the remove test relies on.
     */
    private fun task(contentId: String): TaskInfo? = TaskDao(DownloadDbHelper.getInstance(app)).loadTaskByContentId(contentId)

    /**
     * The list methods reply with rows as maps; the cast is unchecked, so a different shape only
     * fails where an entry is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(method: String, args: Any? = null) = call(method, args).value as List<Map<String, Any?>>

    /** A file whose first half comes at once and the rest only when the gate opens; Range is honoured. */
    private fun slowFile(): String {
        // Only "bytes=N-" is parsed: "bytes=100000-" gives from = 100000 and a 206 with the
        // remaining 100,000 bytes; no header gives from = 0 and a 200 with all 200,000.
        server.http.createContext("/slow/big.bin") { exchange ->
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (big.size - from).toLong())
            // Any exception while writing, such as on a connection the downloader has closed, is
            // caught here and the handler just ends.
            runCatching {
                exchange.responseBody.use { out ->
                    val head = if (from == 0) big.size / 2 else 0
                    // A fresh request sends the first 100,000 bytes and then waits; a ranged one
                    // has head 0, so it neither sends early nor waits.
                    out.write(big, 0, head)
                    // Flushing pushes the first half out before blocking, so it can reach disk
                    // while the gate is still shut.
                    out.flush()
                    // After at most ten seconds the rest is written whether or not the gate
                    // opened.
                    if (head > 0) gate.await(10, TimeUnit.SECONDS)
                    // From 0 this writes big[100000, 200000); from 100000 with head 0 it writes
                    // the same span, so either path completes the file.
                    out.write(big, from + head, big.size - from - head)
                }
            }
        }
        // The URL ends in big.bin, so the download is saved as big.bin in app.filesDir.
        return server.base + "/slow/big.bin"
    }

    /** Enqueues the slow file and returns its task id once half of it is on disk. */
    private fun startSlowDownload(contentId: String): String {
        val taskId = enqueue(contentId, slowFile()).value as String
        // Runs the tasks queued on the Robolectric main looper before polling.
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 s until the first half, 100,000 bytes, is on disk; check
        // throws with the message if time runs out.
        while (File(app.filesDir, "big.bin").length() < big.size / 2) {
            check(System.currentTimeMillis() < end) { "the download did not start" }
            Thread.sleep(5)
        }
        return taskId
    }

    @Test
    fun enqueueStoresRowsAndTheWorkerFetchesTheFile() {
        val reply = enqueue("101", server.base + "/files/sample.txt")
        val taskId = reply.value as String
        // The enqueue sends exactly one updateProgress: ENQUEUED with zero bytes, and contentId as
        // the Int 101 though it was passed as the string "101".
        assertEquals(mapOf("task_id" to taskId, "status" to TaskStatus.ENQUEUED, "progress" to 0, "currentByte" to 0L,
            "totalByte" to 0L, "contentId" to 101, "speed" to 0L), sentToDart("torneza/downloader", "updateProgress").single())
        assertEquals(TaskStatus.ENQUEUED, task("101")!!.status)
        assertEquals(taskId, rows("loadDownloads").single()["taskId"])
        // One WorkManager request, tagged flutter_download_task, backs the task.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("flutter_download_task").get().size)

        Host.settle()
        val task = task("101")!!
        // 26 is the byte length of sample.txt's text, "A short text to download.\n".
        assertEquals(listOf(TaskStatus.COMPLETE, 100, 26L, 26L), listOf(task.status, task.progress, task.currentByte, task.totalByte))
        assertEquals("text/plain", task.mimeType)
        assertEquals("A short text to download.\n", File(app.filesDir, "sample.txt").readText())
    }

    @Test
    fun saveInPublicStorageAlsoPutsTheFileInPublicDownloads() {
        // This entry overrides the default of false.
        enqueue("151", server.base + "/files/sample.txt", mapOf("save_in_public_storage" to true))
        Host.settle()
        assertEquals(TaskStatus.COMPLETE, task("151")!!.status)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertArrayEquals(File(app.filesDir, "sample.txt").readBytes(), File(downloads, "sample.txt").readBytes())
    }

    @Test
    fun enqueueRefusesStoredSubtitlesAndRoutesExistingContentByStatus() {
        enqueue("201", server.base + "/files/episode42.srt")
        // The reply reads "error <code> <message>". A second content id asking for the same
        // subtitle URL is refused while the first is still only enqueued.
        assertEquals("error invalid_data Exists data from database", enqueue("202", server.base + "/files/episode42.srt").toString())

        enqueue("203", server.base + "/files/sample.txt")
        Host.settle()
        // A completed task under the same content id is refused the same way.
        assertEquals("error invalid_data Exists data from database", enqueue("203", server.base + "/files/sample.txt").toString())

        // missing.txt is not among the server's files, so it gets a 404 and the task ends FAILED.
        val failed = enqueue("204", server.base + "/files/missing.txt").value
        Host.settle()
        assertEquals(TaskStatus.FAILED, task("204")!!.status)
        // A FAILED task is not refused: enqueueing again gives a new task id, and the stored row
        // now carries it.
        val retried = enqueue("204", server.base + "/files/missing.txt").value
        assertNotEquals(failed, retried)
        assertEquals(retried, task("204")!!.taskId)
    }

    @Test
    fun listsAndQueriesTasksAndDownloads() {
        enqueue("301", server.base + "/files/sample.txt")
        Host.settle()
        enqueue("302", server.base + "/files/episode42.srt")

        // Row order is not fixed, so rows are sorted by contentId; 302 stays ENQUEUED because
        // nothing settled after it was enqueued.
        assertEquals(listOf(301 to TaskStatus.COMPLETE, 302 to TaskStatus.ENQUEUED),
            rows("loadTasks").map { it["contentId"] to it["status"] }.sortedBy { it.first as Int })
        assertEquals(listOf(Triple(301, TaskStatus.COMPLETE, 100), Triple(302, TaskStatus.ENQUEUED, 0)),
            rows("loadDownloads").map { Triple(it["contentId"], it["status"], it["progress"]) }.sortedBy { it.first as Int })
        // Raw queries run as given: the task table names the column content_id, while the download
        // table's contentId is compared as quoted text yet comes back as an Int.
        assertEquals(302, rows("loadTasksWithRawQuery", mapOf("query" to "SELECT * FROM task WHERE content_id = 302")).single()["contentId"])
        assertEquals(26L, rows("loadTasksWithTaskId", mapOf("contentId" to "301")).single()["totalByte"])
        assertEquals(301, rows("loadDownloadWithRawQuery", mapOf("query" to "SELECT * FROM download WHERE contentId = '301'")).single()["contentId"])

        // A raw statement replies success with no value, hence the bare "success".
        assertEquals("success", call("runTaskRawQuery", mapOf("query" to "UPDATE task SET progress = 50 WHERE content_id = 302")).toString())
        assertEquals(50, task("302")!!.progress)
        call("runDownloadRawQuery", mapOf("query" to "DELETE FROM download WHERE contentId = '302'"))
        assertEquals(listOf(301), rows("loadDownloads").map { it["contentId"] })
    }

    @Test
    fun pauseKeepsThePartialFileAndResumeContinuesIt() {
        val taskId = startSlowDownload("401")
        // Pauses while the server is blocked on the gate; opening the gate afterwards lets the
        // handler finish.
        call("pause", mapOf("contentId" to "401", "task_id" to taskId))
        gate.countDown()
        Host.settle()
        val file = File(app.filesDir, "big.bin")
        assertEquals(TaskStatus.PAUSED, task("401")!!.status)
        // Only part of the 200,000 bytes was kept.
        assertTrue(file.length() in 1 until big.size)

        val partial = File(app.filesDir, "partial")
        // With the partial file moved away, resume and retry both answer invalid_data; moving it
        // back lets resume proceed.
        file.renameTo(partial)
        val resume = mapOf("contentId" to "401", "requires_storage_not_low" to false)
        assertEquals("invalid_data", call("resume", resume).errorCode)
        assertEquals("invalid_data", call("retry", resume).errorCode)
        partial.renameTo(file)
        // Resume starts new work under a new task id.
        assertNotEquals(taskId, call("resume", resume).value)
        Host.settle()
        assertEquals(TaskStatus.COMPLETE, task("401")!!.status)
        // The ranged request starts at the partial length, and the joined file must equal big byte
        // for byte.
        assertArrayEquals(big, file.readBytes())
        // A COMPLETE task cannot be resumed.
        assertEquals("invalid_status_download", call("resume", resume).errorCode)
    }

    @Test
    fun pauseAllStopsTheRunningDownloadAndResumeAllStartsItAgain() {
        startSlowDownload("501")
        // pauseAll takes no arguments.
        call("pauseAll")
        gate.countDown()
        Host.settle()
        assertEquals(TaskStatus.PAUSED, task("501")!!.status)

        call("resumeAll", mapOf("requires_storage_not_low" to false))
        Host.settle()
        assertEquals(TaskStatus.COMPLETE, task("501")!!.status)
        assertArrayEquals(big, File(app.filesDir, "big.bin").readBytes())
    }

    @Test
    fun cancelStopsTheWorkAndDropsItsRowsAndRetryStartsItAgain() {
        val taskId = startSlowDownload("601")
        // cancel answers a bare success; the task row stays, marked CANCELED, but its download
        // rows are dropped.
        assertEquals("success", call("cancel", mapOf("task_id" to taskId)).toString())
        gate.countDown()
        Host.settle()
        assertEquals(TaskStatus.CANCELED, task("601")!!.status)
        assertTrue(rows("loadDownloads").isEmpty())

        // retry restarts a canceled task under a new task id.
        val retried = call("retry", mapOf("contentId" to "601", "requires_storage_not_low" to false)).value
        assertNotEquals(taskId, retried)
        Host.settle()
        assertEquals(TaskStatus.COMPLETE, task("601")!!.status)

        // The task id parses as a UUID and serves as the WorkManager work id.
        val other = UUID.fromString(enqueue("602", server.base + "/files/sample.txt").value as String)
        // No settle is needed: the work is CANCELLED as soon as cancelAll returns.
        call("cancelAll")
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(other).get()!!.state)
        assertTrue(rows("loadDownloads").isEmpty())
    }

    @Test
    fun removeDeletesTheFileRowsWorkAndNotification() {
        val taskId = enqueue("701", server.base + "/files/sample.txt").value
        Host.settle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // "android.text" is the notification's text extra; the completion notification sits under
        // the task's notificationId.
        assertEquals("Download complete", notifications.getNotification(task("701")!!.notificationId).extras.getString("android.text"))

        val remove = mapOf("task_id" to taskId, "contentId" to "701", "should_delete_content" to true)
        // With should_delete_content true, remove deletes the file, the task row, the download
        // rows and the notification.
        assertEquals("success", call("remove", remove).toString())
        assertFalse(File(app.filesDir, "sample.txt").exists())
        assertNull(task("701"))
        assertTrue(rows("loadDownloads").isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
        // The task row is gone, so a second remove answers invalid_task_id.
        assertEquals("invalid_task_id", call("remove", remove).errorCode)
    }

    @Test
    fun openShowsACompletedDownloadInAViewer() {
        Host.installViewer("text/plain")
        // saved_dir points at app_flutter under the data dir, for task 801 only.
        val documents = File(app.dataDir, "app_flutter").apply { mkdirs() }
        enqueue("801", server.base + "/files/sample.txt", mapOf("saved_dir" to documents.path))
        // 802 fails with a 404, giving a task that exists but is not complete.
        enqueue("802", server.base + "/files/missing.txt")
        Host.settle()
        assertEquals("success true", call("open", mapOf("contentId" to "801")).toString())
        val viewed = shadowOf(app).nextStartedActivity
        // The viewer gets a content URI under this provider authority, with the stored MIME type.
        assertEquals("com.torneza.flutter_downloader.provider", viewed.data!!.authority)
        assertEquals("text/plain", viewed.type)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val tap = shadowOf(notifications.getNotification(task("801")!!.notificationId).contentIntent).savedIntent
        // Tapping the completion notification opens the same URI.
        assertEquals(viewed.data, tap.data)

        // A failed task gives invalid_status; a content id never enqueued gives invalid_task_id.
        assertEquals("invalid_status", call("open", mapOf("contentId" to "802")).errorCode)
        assertEquals("invalid_task_id", call("open", mapOf("contentId" to "803")).errorCode)
    }

    @Test
    fun initializeAndRegisterCallbackReachDartFromTheWorker() {
        // initialize takes [dispatcher handle, 0] and registerCallback [callback handle]; both are
        // stored in the torneza.downloader.pref preferences.
        call("initialize", listOf(1001L, 0))
        call("registerCallback", listOf(2002L))
        val prefs = app.getSharedPreferences("torneza.downloader.pref", Context.MODE_PRIVATE)
        assertEquals(1001L, prefs.getLong("callback_dispatcher_handle_key", 0))
        assertEquals(2002L, prefs.getLong("callback", 0))

        enqueue("901", server.base + "/files/sample.txt")
        Host.settle()
        @Suppress("UNCHECKED_CAST")
        val reports = sentToDart("torneza/downloader_background", "updateProgress") as List<Map<String, Any>>
        // The worker's reports go over the background channel, each tagged with the registered
        // callback handle, and the last one is COMPLETE.
        assertTrue(reports.all { it["callback_handle"] == 2002L && it["contentId"] == 901 })
        assertEquals(TaskStatus.COMPLETE, reports.last()["status"])
    }
}
