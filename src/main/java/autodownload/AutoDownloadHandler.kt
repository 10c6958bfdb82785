package autodownload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.download.DownloadDbHelper
import app.download.TaskPriority
import com.torneza.downloader.TaskDao
import com.torneza.worker.RetryDownloadWorker
import java.util.concurrent.TimeUnit

class AutoDownloadHandler {

    /**
     * Asks RetryDownloadWorker to poll the download-link API for the pushed content. Each retry of
     * the worker waits for the backoff.
     */
    fun start(context: Context, content: String, pushId: String, sendLog: Boolean) {
        val request = OneTimeWorkRequest.Builder(RetryDownloadWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(
                Data.Builder()
                    .putString("data_notification", content)
                    .putString("push_id", pushId)
                    .putBoolean("send_log", sendLog)
                    .build()
            )
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * Hands the queue on: when no task holds the download slot, the next waiting one takes it.
     */
    fun handle(context: Context) {
        val taskDao = TaskDao(DownloadDbHelper.getInstance(context))
        val next = taskDao.loadNextTask() ?: return
        taskDao.updatePriority(next.contentId.toString(), TaskPriority.FIRST)
    }
}
