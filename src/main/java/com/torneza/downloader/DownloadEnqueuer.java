/*
 * Turns a download request into WorkManager work and keeps the task and download tables in step
 * with it. The public enqueue call gets a save directory and a code from randomToken(5) from
 * FileNameResolver, then startNewDownload inserts fresh rows for an unknown content id or routes
 * an existing row through handleStatus. handleStatus sends paused rows to resumeDownload and
 * failed or canceled rows to retryDownload, and gives undefined rows a fresh FIRST-priority
 * request. Every request starts from newDownloadRequest, and each new request id is written back
 * as task_id.
 */
package com.torneza.downloader;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.download.DownloadDao;
import app.download.DownloadDbHelper;
import app.download.TaskPriority;
import app.download.TaskStatus;
import app.push.AnalyticsLogger;
import app.push.FileNameResolver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Has no fields, so every call acts on what the database holds at that moment.
 */
public class DownloadEnqueuer {


    // Picks the follow-up action for an existing task based on its stored status.
    private void handleStatus(Context context, TaskDao taskDao, DownloadDao downloadDao, String contentId, long callBackHandler) {
        // Reads the newest row for the content id. Statuses other than PAUSED, UNDEFINED, FAILED
        // and CANCELED fall through and do nothing.
        TaskInfo taskInfo = taskDao.loadTaskByContentId(contentId);
        if (taskInfo.status == TaskStatus.PAUSED) {
            // This cannot loop with resumeDownload: each method re-reads the row, and each calls
            // the other only for a status the other does not send back.
            this.resumeDownload(context, taskDao, downloadDao, contentId, callBackHandler);
        } else {
            if (taskInfo.status == TaskStatus.UNDEFINED) {
                // The new request id becomes task_id in both tables. Priority FIRST makes
                // hasPriorityTask true, so loadNextTask hands out nothing while this row keeps it.
                OneTimeWorkRequest request = this.newDownloadRequest()
                        .addTag("flutter_download_task")
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                        .setInputData(new Data.Builder().putString("url", taskInfo.url).putString("content_id", contentId).putString("saved_file", taskInfo.savedDir).putString("file_name", taskInfo.fileName).putString("headers", taskInfo.headers).putBoolean("show_notification", taskInfo.showNotification).putBoolean("open_file_from_notification", false).putBoolean("is_resume", false).putLong("callback_handle", callBackHandler).putBoolean("debug", false).putBoolean("save_in_public_storage", false).build()).build();
                String taskId = request.getId().toString();
                // Priority is set before the ids, so the row claims the slot before the request
                // exists in WorkManager.
                taskDao.updatePriority(String.valueOf(taskInfo.contentId), TaskPriority.FIRST);
                taskDao.updateTaskId(taskId, String.valueOf(taskInfo.contentId));
                downloadDao.updateTaskId(String.valueOf(taskInfo.contentId), taskId);
                // Enqueued only after both tables carry the new id.
                WorkManager.getInstance(context).enqueue(request);

            } else {
                if (taskInfo.status == TaskStatus.FAILED || taskInfo.status == TaskStatus.CANCELED) {
                    this.retryDownload(context, taskDao, downloadDao, contentId, callBackHandler);
                }
            }
        }
    }

    private void resumeDownload(Context context, TaskDao taskDao, DownloadDao downloadDao, String contentId, long callbackHandler) {
        TaskInfo task = taskDao.loadTaskByContentId(contentId);
        if (task != null) {
            if (task.status == TaskStatus.PAUSED) {
                String filename = task.fileName;
                if (filename == null) {
                    // Falls back to the text after the last slash, for example "a/b/video.mp4"
                    // gives "video.mp4". With no slash, lastIndexOf returns -1, the start index
                    // becomes 0, and the whole URL is used.
                    filename = task.url.substring(task.url.lastIndexOf("/") + 1, task.url.length());
                }
                String saveFilePath = task.savedDir + File.separator + filename;
                File partialFile = new File(saveFilePath);
                // The fallback name is used only for this existence check. The input data below
                // still carries task.fileName as stored.
                if (partialFile.exists()) {
                    OneTimeWorkRequest request = newDownloadRequest()
                            .addTag("flutter_download_task")
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                            .setInputData(new Data.Builder().putString("url", task.url).putString("content_id", contentId).putString("saved_file", task.savedDir).putString("file_name", task.fileName).putString("headers", task.headers).putBoolean("show_notification", task.showNotification).putBoolean("open_file_from_notification", false).putBoolean("is_resume", true).putLong("callback_handle", callbackHandler).putBoolean("debug", false).putBoolean("save_in_public_storage", false).build()).build();
                    String taskId = request.getId().toString();
                    // updateTaskState also clears force_pause and user_pause, stamps time_updated
                    // and sets resumable to false. It keeps the stored progress and byte counts
                    // and leaves priority as it was.
                    taskDao.updateTaskState(taskId, TaskStatus.RUNNING, task.progress, task.currentByte, task.totalByte, task.speed, false, contentId);
                    downloadDao.updateTaskId(contentId, taskId);
                    WorkManager.getInstance(context).enqueue(request);
                } else {
                    // With no partial file on disk, nothing is enqueued. The row stays PAUSED with
                    // resumable and user_pause cleared.
                    taskDao.updatePauseState(contentId, false, false);

                }
            } else {
                this.handleStatus(context, taskDao, downloadDao, contentId, callbackHandler);
            }
        }
    }

    private void retryDownload(Context context, TaskDao dao, DownloadDao downloadDao, String contentId, long callbackHandler) {
        TaskInfo task = dao.loadTaskByContentId(contentId);
        // Re-checks the status, so a direct call on any other status does nothing. Unlike
        // resumeDownload, it sends is_resume false.
        if (task != null && (task.status == TaskStatus.FAILED || task.status == TaskStatus.CANCELED)) {
            OneTimeWorkRequest request = newDownloadRequest()
                    .addTag("flutter_download_task")
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .setInputData(new Data.Builder().putString("url", task.url).putString("content_id", contentId).putString("saved_file", task.savedDir).putString("file_name", task.fileName).putString("headers", task.headers).putBoolean("show_notification", task.showNotification).putBoolean("open_file_from_notification", false).putBoolean("is_resume", false).putLong("callback_handle", callbackHandler).putBoolean("debug", false).putBoolean("save_in_public_storage", false).build())
                    .build();
            WorkManager.getInstance(context).enqueue(request);
            String taskId = request.getId().toString();

            // The row moves to ENQUEUED with the pause flags cleared. Its old progress and byte
            // counts are kept.
            dao.updateTaskState(taskId, TaskStatus.ENQUEUED, task.progress, task.currentByte, task.totalByte, task.speed, false, contentId);
            downloadDao.updateTaskId(contentId, taskId);
            WorkManager.getInstance(context).enqueue(request);
        }
    }

    private void startNewDownload(Context context, TaskDao taskDao, DownloadDao downloadDao, long callbackHandler, String url, String title, String type, String contentId,
                                  String number, String description, String fileName, boolean showNotification, String savedDir, String code, String extra) {


        TaskDao mydao;
        DownloadDao downloadDao2;

        // Queries and inserts go through DAOs built on DownloadDbHelper.getInstance(context).
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        mydao = new TaskDao(dbHelper);
        downloadDao2 = new DownloadDao(dbHelper);

        // A subtitle file is only downloaded once per URL.
        if (url.contains(".srt")) {
            // loadTaskByUrl matches the whole URL string exactly, so any stored row with that URL
            // ends the call, whatever its status.
            TaskInfo subtitle = mydao.loadTaskByUrl(url);
            if (subtitle != null) {
                System.out.println("Exists data from database");
                return;
            }
        }


        TaskInfo task = mydao.loadTaskByContentId(contentId);

        if (task != null) {
            // Compares status numbers. Rows above COMPLETE go to handleStatus. Rows at or below it
            // are left as they are, and nothing is enqueued.
            if (task.status > TaskStatus.COMPLETE) {
                this.handleStatus(context, mydao, downloadDao2, contentId, callbackHandler);
            }

        } else {
            OneTimeWorkRequest request = this.newDownloadRequest()
                    .addTag("flutter_download_task")
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .setInputData(new Data.Builder().putString("url", url).putString("content_id", contentId).putString("saved_file", savedDir).putString("file_name", fileName).putString("headers", "").putBoolean("show_notification", showNotification).putBoolean("open_file_from_notification", false).putBoolean("is_resume", false).putLong("callback_handle", callbackHandler).putBoolean("debug", false).putBoolean("save_in_public_storage", false).build()).build();
            WorkManager.getInstance(context).enqueue(request);
            String oneTimeID = request.getId().toString();

            // The analytics event fires only for URLs that contain the text "PushId".
            if (url.contains("PushId")) {
                new AnalyticsLogger().sendStartDownloadEvent(contentId, true);
                if (oneTimeID.equals("null"))
                    new AnalyticsLogger().reportError("Cant start download url is " + url);

            }

            // contentId and number must parse as int. Integer.parseInt throws otherwise, and by
            // then the work is already enqueued. New rows get SECOND so they queue behind
            // any FIRST task.
            mydao.insertTask(oneTimeID, url, TaskStatus.ENQUEUED, 0, 0, 0, fileName, savedDir, "", showNotification, false, false, TaskPriority.SECOND, Integer.parseInt(contentId), 0L);
            // The download row gets the same request id and content id as the task row. This is
            // how later updateTaskId calls on both DAOs reach the pair. The subtitle flag is the
            // same ".srt" substring test used above.
            downloadDao2.insert(Integer.parseInt(contentId), title, url, description, false, savedDir, savedDir, 0, Integer.parseInt(number), null, null, false,
                    1, oneTimeID, 0, 0, 0,
                    url.contains(".srt"), code, extra, fileName, type, 0);
        }
    }

    /**
     * Every request needs a connected network and storage that is not low. Callers add the tag,
     * exponential backoff starting at 10 seconds (10, 20, 40 seconds and so on under WorkManager)
     * and their input data.
     */
    OneTimeWorkRequest.Builder newDownloadRequest() {
        return new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(
                        new Constraints.Builder()
                                .setRequiresStorageNotLow(true)
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                );
    }

    /**
     * callbackHandler and showNotification are unboxed when passed on, so a null in either throws
     * NullPointerException. The save directory and code are computed on every call.
     */
    public void enqueue(Context context, TaskDao taskDao, DownloadDao downloadDao, Long callbackHandler, String title, String description,
                        String type, String number, String contentId, String url, String fileName, Boolean showNotification, String extra) throws IOException {


        startNewDownload(context, taskDao, downloadDao, callbackHandler, url, title, type, contentId, number, description, fileName, showNotification,
                new FileNameResolver().getSaveDir(context), new FileNameResolver().randomToken(5), extra);
    }


}
