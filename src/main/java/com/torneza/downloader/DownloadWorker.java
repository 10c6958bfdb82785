/*
 * Downloads one URL into a file with HttpURLConnection, continuing with a Range request when a
 * resume is asked for and the partial file exists. Each change of status or whole percent goes
 * through update, which reports it three ways: the task row via TaskDao, one notification per
 * task, and an updateProgress call to Dart over a background MethodChannel. doWork reads all input
 * first and sets the fields that update and its helpers share, and it starts the channel before
 * the first update so Dart can hear every event. A finished file can be copied to the public
 * Downloads folder and given a tap-to-open intent, and analytics records either completion or
 * failure.
 */
package com.torneza.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torneza.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.download.DownloadDbHelper;
import app.download.FileOpener;
import app.download.TaskPriority;
import app.download.TaskStatus;
import app.push.AnalyticsLogger;
import app.push.FileNameResolver;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one download request built by FlutterDownloaderPlugin or DownloadEnqueuer, and finds its
 * task row by content id. A stop while the row is user- or force-paused leaves it PAUSED with its
 * partial file; any other stop leaves it CANCELED.
 */
public class DownloadWorker extends Worker {
    /**
     * Channel every notification of this worker posts to; it is created on the first notification
     * of a task.
     */
    private static final String CHANNEL_ID = "torneza_downloader";
    // Notification text, indexed by TaskStatus.
    private static final String[] STATUS_TEXT = {"", "Waiting", "Downloading", "Download complete",
            "Download failed", "Download canceled", "Download paused"};

    private final TaskDao taskDao;
    /**
     * Stays null when no callback dispatcher was stored, and sendUpdateProcessEvent then sends
     * nothing.
     */
    private MethodChannel backgroundChannel;
    private String contentId;
    private String fileName;
    private boolean showNotification;
    private boolean debug;
    /**
     * Passed back unchanged in every updateProgress call; it is 0 when the input has none.
     */
    private long callbackHandle;
    /**
     * Percent last reported through update. The read loop compares against it so that only a
     * change of a whole percent triggers another update, and the stop and failure paths report it
     * again.
     */
    private int lastProgress;
    /**
     * Task row read on the first notification. While it is null, no notification is posted.
     */
    private TaskInfo notifiedTask;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        taskDao = new TaskDao(DownloadDbHelper.getInstance(context));
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String url = data.getString("url");
        contentId = data.getString("content_id");
        String savedDir = data.getString("saved_file");
        fileName = data.getString("file_name");
        String headers = data.getString("headers");
        showNotification = data.getBoolean("show_notification", false);
        boolean openFileFromNotification = data.getBoolean("open_file_from_notification", false);
        boolean isResume = data.getBoolean("is_resume", false);
        boolean saveInPublicStorage = data.getBoolean("save_in_public_storage", false);
        callbackHandle = data.getLong("callback_handle", 0);
        debug = data.getBoolean("debug", false);
        // An auto download is recognised only by the text PushId in the URL, as in
        // ...?quality=720&PushId=p9. The flag is passed only to the analytics events.
        boolean isAutoDownload = url.contains("PushId");
        // Without a file_name, the last path segment is used, so .../files/a.mp4?x=1 saves as
        // a.mp4.
        if (fileName == null) {
            fileName = new FileNameResolver().resolveFileName(url);
        }
        File file = new File(savedDir, fileName);
        // Started before any update, so the first RUNNING event can reach Dart.
        startBackgroundChannel();

        // A resume continues from the current length of the partial file. With no file, or without
        // a resume, the download starts at byte 0.
        long currentByte = isResume && file.exists() ? file.length() : 0;
        long totalByte = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // headers is a JSON object string, and each of its key/value pairs becomes one request
            // header. Malformed JSON throws and ends in the FAILED branch.
            if (headers != null && !headers.isEmpty()) {
                JSONObject json = new JSONObject(headers);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    connection.setRequestProperty(key, json.getString(key));
                }
            }
            // Asks only for the rest when bytes are already on disk; for example, 1000 bytes give
            // Range: bytes=1000-.
            if (currentByte > 0) {
                connection.setRequestProperty("Range", "bytes=" + currentByte + "-");
            }
            int code = connection.getResponseCode();
            // Only 200 and 206 go on; any other code throws and ends in the FAILED branch below.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // The whole file comes again, so it is written from the start.
                currentByte = 0;
            }
            // The content length covers only the part being sent, so the bytes already held are
            // added: 1000 on disk plus a 206 body of 4000 gives 5000.
            totalByte = currentByte + connection.getContentLengthLong();
            String mimeType = connection.getContentType();
            // Hands TaskDao this worker's id with the file name and the response's MIME type
            // before any progress is written.
            taskDao.updateFileInfo(getId().toString(), fileName, mimeType, contentId);
            update(TaskStatus.RUNNING, progressOf(currentByte, totalByte), currentByte, totalByte, 0, null);

            long startTime = System.currentTimeMillis();
            long startByte = currentByte;
            // Appends to the partial file only when a 206 follows bytes already held; otherwise
            // the file is truncated and written from the start.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, currentByte > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                // isStopped is checked before each read, so a stop takes effect within one 8 KB
                // buffer. Both streams close through try-with-resources either way.
                while (!isStopped() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentByte += count;
                    int progress = progressOf(currentByte, totalByte);
                    // Reports only when the whole percent changes, so a large file causes about a
                    // hundred updates rather than one per buffer.
                    if (progress != lastProgress) {
                        // Speed is bytes per second gained in this run, not counting resumed
                        // bytes: 2,000,000 bytes in 4000 ms gives 500,000. The max(1, …) avoids
                        // dividing by zero in the first millisecond.
                        long speed = (currentByte - startByte) * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
                        update(TaskStatus.RUNNING, progress, currentByte, totalByte, speed, null);
                    }
                }
            }
            if (isStopped()) {
                // Reads the row afresh for its pause flags; a missing row counts as canceled.
                TaskInfo task = taskDao.loadTaskByContentId(contentId);
                boolean paused = task != null && (task.userPause || task.forcePause);
                update(paused ? TaskStatus.PAUSED : TaskStatus.CANCELED, lastProgress, currentByte, totalByte, 0, null);
                return Result.success();
            }
            // The copy runs before COMPLETE is reported, so an IOException here turns the download
            // into FAILED.
            if (saveInPublicStorage) {
                copyToPublicDownloads(file);
            }
            // When the intent is null, the notification gets no tap action.
            Intent openIntent = openFileFromNotification
                    ? FileOpener.findViewIntent(getApplicationContext(), file.getPath(), mimeType) : null;
            update(TaskStatus.COMPLETE, 100, currentByte, totalByte, 0, openIntent);
            new AnalyticsLogger().sendCompletedDownloadEvent(contentId, isAutoDownload);
            return Result.success();
        } catch (Exception e) {
            Log.w("DownloadWorker", "download of " + url + " failed", e);
            update(TaskStatus.FAILED, lastProgress, currentByte, totalByte, 0, null);
            new AnalyticsLogger().sendFailedDownloadEvent(contentId, isAutoDownload);
            return Result.failure();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The task keeps its saved_dir file; the public Downloads folder gets a copy. */
    private void copyToPublicDownloads(File file) throws IOException {
        // Copies under the same fileName, so an existing file of that name in Downloads is
        // overwritten.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(downloads, fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Whole percent, rounded down: 2,500 of 10,000 bytes gives 25, and a total of 0 or less gives
     * 0. Multiplying before dividing keeps the precision, and long arithmetic holds it for very
     * large files.
     */
    private static int progressOf(long currentByte, long totalByte) {
        return totalByte > 0 ? (int) (currentByte * 100 / totalByte) : 0;
    }

    /**
     * Every status change passes through here. It records the percent for the loop's comparison,
     * writes the row with priority reset to NONE, then refreshes the notification and tells Dart,
     * in that order.
     */
    private void update(int status, int progress, long currentByte, long totalByte, long speed, Intent openIntent) {
        lastProgress = progress;
        if (debug) {
            Log.d("DownloadWorker", "content " + contentId + ": status " + status + ", " + progress + "%");
        }
        taskDao.updateTaskProgress(contentId, status, progress, currentByte, totalByte, speed, TaskPriority.NONE);
        updateNotification(status, progress, openIntent);
        sendUpdateProcessEvent(status, progress, currentByte, totalByte, speed);
    }

    /**
     * The notification takes the task's notificationId, so each task has one that is replaced as
     * it goes. A tap opens the file only once it is complete.
     */
    private void updateNotification(int status, int progress, Intent openIntent) {
        Context context = getApplicationContext();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Runs only while notifiedTask is unset. If the row is missing, the read and the channel
        // creation are tried again on the next update.
        if (showNotification && notifiedTask == null) {
            // The row's _id never changes, so it is read once, and the channel is made then.
            notifiedTask = taskDao.loadTaskByContentId(contentId);
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                    NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build());
        }
        TaskInfo task = notifiedTask;
        if (task == null) {
            return;
        }
        // STATUS_TEXT is indexed by status, so it needs one entry for each TaskStatus value from 0
        // to 6.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(fileName)
                .setContentText(STATUS_TEXT[status])
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // Only RUNNING shows a bar and is ongoing. Later statuses replace it with a plain
        // notification under the same id.
        if (status == TaskStatus.RUNNING) {
            builder.setOngoing(true).setProgress(100, progress, false);
        }
        if (openIntent != null) {
            // The request code is the task's notificationId, which keeps each task's PendingIntent
            // apart from the others.
            builder.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context,
                    task.notificationId, openIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(task.notificationId, builder.build());
    }

    /**
     * Dart hears of this download through the callback dispatcher that initialize stored; without
     * it there is nobody to tell.
     */
    private void startBackgroundChannel() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("torneza.downloader.pref", Context.MODE_PRIVATE);
        // 0 is the getLong default, returned when nothing was stored under the key.
        long dispatcherHandle = preferences.getLong("callback_dispatcher_handle_key", 0);
        if (dispatcherHandle == 0) {
            return;
        }
        // Each run starts its own FlutterEngine and runs the dispatcher in it, and the channel
        // rides on that engine's executor.
        FlutterEngine engine = new FlutterEngine(context);
        engine.getDartExecutor().executeDartCallback(dispatcherHandle);
        backgroundChannel = new MethodChannel(engine.getDartExecutor(), "torneza/downloader_background");
    }

    private void sendUpdateProcessEvent(int status, int progress, long currentByte, long totalByte, long speed) {
        MethodChannel channel = backgroundChannel;
        if (channel == null) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("callback_handle", callbackHandle);
        // task_id is this worker's WorkManager id, the same one handed to updateFileInfo.
        args.put("task_id", getId().toString());
        args.put("status", status);
        args.put("progress", progress);
        args.put("currentByte", currentByte);
        args.put("totalByte", totalByte);
        // contentId must be a decimal integer string, because Dart receives it as an int.
        args.put("contentId", Integer.parseInt(contentId));
        args.put("speed", speed);
        // Flutter takes channel messages on the main thread only.
        new Handler(Looper.getMainLooper()).post(() -> channel.invokeMethod("updateProgress", args));
    }
}
