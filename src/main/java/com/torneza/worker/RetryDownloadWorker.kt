/*
 * A WorkManager worker that turns a push payload into queued downloads. It parses the notification
 * JSON from its input data, fetches a download descriptor for the content id and, when the
 * descriptor allows auto-download, queues a subtitle and the default-quality video under one
 * shared token. Fetch failures, refusals and thrown errors in that stage return retry and set a
 * shared preference flag asking for the push data to be checked again. The flag is cleared once
 * the retry limit is passed or once the descriptor's fields parse in enqueueDownloads.
 */
package com.torneza.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import autodownload.AutoDownloadHandler
import app.download.DownloadDao
import app.download.DownloadDbHelper
import app.push.AnalyticsLogger
import app.push.ApiClient
import app.push.FileNameResolver
import app.push.PreferencesManager
import com.torneza.App
import com.torneza.downloader.DownloadEnqueuer
import com.torneza.downloader.TaskDao
import org.json.JSONObject

class RetryDownloadWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    private fun logMessage(message: String?) {
        println(message)
    }

    /**
     * runAttemptCount starts at 0, so counts 0 to 30 do real work (31 runs) and the run with count
     * 31 gives up with failure.
     */
    private val maxRetries = 30

    override fun doWork(): Result {
        if (runAttemptCount > maxRetries) {
            clearCheckFlag()
            AnalyticsLogger().sendLatestErrorEvent()
            return Result.failure()
        }
        // The count is 0 on the first run, so this fires on the first retry, which is the second
        // run.
        if (runAttemptCount == 1) {
            AnalyticsLogger().sendFirstErrorEvent()
        }
        val data = inputData
        val dataNotification = data.getString("data_notification")
        data.getBoolean("send_log", true);
        val pushId = data.getString("push_id") ?: ""
        // A missing payload ends the work as success without retrying.
        if (dataNotification == null) {
            return Result.success()
        }
        // This outer catch turns a malformed payload, such as a missing Id, ParentId, Title or
        // ImageUrl, into success, so it is not retried.
        try {
            val json = JSONObject(dataNotification)
            val contentId = json.getString("Id")
            val parentId = json.getString("ParentId")
            val title = json.getString("Title")
            val imageUrl = json.getString("ImageUrl")
            // SeasonTitle is optional and stays null when absent. It is passed through to both
            // enqueue calls.
            val seasonTitle = if (json.has("SeasonTitle")) json.getString("SeasonTitle") else null
            val sendToSentry = if (json.has("SendToSentry")) json.getBoolean("SendToSentry") else false
            if (sendToSentry) {
                val deviceId = App.deviceId
                AnalyticsLogger().reportError(
                    """
                    Received Push Download
                    DeviceId + $deviceId 
                    data + $data
                """.trimIndent()
                )
            }
            val analyticsLogger = AnalyticsLogger()
            analyticsLogger.sendReceivedPushEvent(pushId, contentId);

            try {
                val apiClient = ApiClient()
                val link =
                    "${ApiClient.downloadLinkUrl}$contentId"
                val response = apiClient.fetch(link)
                // A null response sets the flag and retries.
                if(response==null){
                    setCheckFlag()
                    return Result.retry()
                }
                // getBoolean throws if "autoDownload" is missing, and the inner catch turns that
                // into a retry.
                val autoDownload = JSONObject(response).getBoolean("autoDownload")
                setCheckFlag()
                if (autoDownload) {
                    val context = applicationContext
                    enqueueDownloads(
                        response,
                        title,
                        imageUrl,
                        seasonTitle,
                        parentId,
                        contentId,
                        pushId,
                        context
                    )
                } else {
                    // A descriptor that refuses auto-download is fetched again on the next retry,
                    // up to the limit.
                    return Result.retry()
                }
            } catch (e: Exception) {
                setCheckFlag()
                println("Error $e")
                logMessage(e.message)
                return Result.retry()
            }
        } catch (e: Exception) {
            println("Error $e")
        }
        // This is also reached after enqueueDownloads returns, even when it swallowed its own
        // error or found no default link.
        return Result.success()
    }

    // Enqueues the subtitle and the video in the default quality
    private fun enqueueDownloads(
        response: String,
        title: String,
        imageUrl: String,
        seasonTitle: String?,
        parentId: String,
        contentId: String,
        pushId: String,
        context: Context
    ) {
        // Errors here are reported and swallowed, so doWork still returns success.
        try {
            val responseJson = JSONObject(response)
            val subtitleLink = responseJson.getString("subtitleLink")
            val defaultQuality = responseJson.getString("defaultQuality")
            val downloadItems = responseJson.getJSONArray("downloadItems")

            var defaultDownloadLink: String? = null
            // The flag is cleared once the three required fields have parsed, before the link
            // search, so a missing default quality still clears it.
            clearCheckFlag()

            // If several items share the default quality, the last one's link wins.
            for (i in 0 until downloadItems.length()) {
                val obj = downloadItems.getJSONObject(i)
                val quality = obj.getString("quality")
                if (quality == defaultQuality) {
                    defaultDownloadLink = obj.getString("link")
                }
            }
            if (defaultDownloadLink == null) {
                return;
            }

            val dbHelper = DownloadDbHelper.getInstance(context)
            val taskDao = TaskDao(dbHelper)
            val downloadDao = DownloadDao(dbHelper)
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("torneza.downloader.pref", Context.MODE_PRIVATE)
            // The callback token is read as a Long and is 0 when never stored.
            val callbackToken = sharedPreferences.getLong("callback", 0)

            // The same videoToken goes to both enqueue calls, pairing the subtitle with its video.
            val videoToken = FileNameResolver().randomToken(5)
            // The subtitle is keyed by a random number, while the video below is keyed by
            // contentId.
            val subtitleUniqueID = FileNameResolver().randomNumber(1000000).toString()
            DownloadEnqueuer().enqueue(
                context,
                taskDao,
                downloadDao,
                callbackToken,
                title,
                imageUrl,
                seasonTitle,
                parentId,
                subtitleUniqueID,
                subtitleLink,
                FileNameResolver().resolveFileName(subtitleLink),
                false,
                videoToken
            )
            // The request URL carries the push id, but the file name is resolved from the link
            // without it.
            DownloadEnqueuer().enqueue(
                context,
                taskDao,
                downloadDao,
                callbackToken,
                title,
                imageUrl,
                seasonTitle,
                parentId,
                contentId,
                "$defaultDownloadLink&PushId=$pushId",
                FileNameResolver().resolveFileName(defaultDownloadLink),
                true,
                videoToken
            )
            // This runs only after both enqueue calls returned without throwing.
            AutoDownloadHandler().handle(context);
        } catch (e: Exception) {
            val err = "Error ${e.message} and ${e.cause}"
            println(err)
            AnalyticsLogger().reportError(e.toString())
        }
    }

    /**
     * The flag is a shared key in PreferencesManager. If getInstance returns null, nothing is
     * removed.
     */
    private fun clearCheckFlag() {
        PreferencesManager.getInstance()
            ?.remove("push_notification_check_data_again")
    }

    /**
     * The same key as in clearCheckFlag is written here. It is skipped when no instance exists.
     */
    private fun setCheckFlag() {
        PreferencesManager.getInstance()
            ?.putBoolean("push_notification_check_data_again", true)
    }
}
