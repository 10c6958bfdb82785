/*
 * Bridges Flutter method calls to background downloads. onMethodCall routes each method name to a
 * handler that reads the channel arguments, builds a DownloadWorker request and records it in two
 * stores that share one database helper. The task store holds URL, status, progress and priority,
 * and the download store holds display metadata. Both carry the current work UUID, so whenever
 * resume, retry or a restart replaces a request, the new UUID is written to both. Status changes
 * made here are pushed back to Dart as updateProgress calls on the same channel. registerCallback
 * sets the handle that every request built afterwards carries, and until it runs that handle is 0.
 */
package com.torneza.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.download.DownloadDao;
import app.download.DownloadDbHelper;
import app.download.FileOpener;
import app.download.TaskPriority;
import app.download.TaskStatus;
import app.push.AnalyticsLogger;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Handles the "torneza/downloader" method channel. It observes the lifecycle so onDestroy can
 * detach the handler. Tasks are looked up by content id, and each WorkManager request UUID serves
 * as the task id.
 */
public class FlutterDownloaderPlugin implements MethodCallHandler, DefaultLifecycleObserver {
    /**
     * Only the constructor synchronizes on this lock; no handler takes it.
     */
    private final Object lock = new Object();

    /**
     * Set to null in onDestroy. Every handler that touches WorkManager, preferences, files or
     * notifications dereferences it, so those handlers depend on onDestroy not having run.
     */
    private Context context;
    private MethodChannel channel;
    /**
     * Copied into each request's input data by buildWorkRequest; it stays 0 until registerCallback
     * sets it.
     */
    private long callbackHandle;
    /**
     * Set by initialize; only the value 1 turns on the worker's debug flag, and any other number
     * leaves it off.
     */
    private int debugMode;
    /**
     * Task rows looked up by content id: URL, directory, status, progress, bytes, speed, priority
     * and the current work id.
     */
    private TaskDao taskStore;
    /**
     * Display rows for the Dart list, such as title, image, dates and keys, linked to tasks
     * through the task id.
     */
    private DownloadDao downloadStore;
    /**
     * The channel is created before the lock is taken. The handler is then attached, and this
     * object registers as a lifecycle observer so onDestroy can detach it later. Both stores share
     * the instance returned by DownloadDbHelper.getInstance.
     */
    public FlutterDownloaderPlugin(Context context, Lifecycle lifecycle, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "torneza/downloader");
        synchronized (lock) {
            this.context = context;
            lifecycle.addObserver(this);
            channel.setMethodCallHandler(this);
            DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
            taskStore = new TaskDao(dbHelper);
            downloadStore = new DownloadDao(dbHelper);
        }
    }


    /**
     * Runs the SQL from the query argument against the download store and always replies null, so
     * no rows come back; loadDownloadWithRawQuery is the reading variant.
     */
    private void executeDownloadQuery(MethodCall call, Result result) {
        String sql = call.argument("query");
        downloadStore.runRawQuery(sql);
        result.success(null);
    }

    /**
     * Same as executeDownloadQuery but against the task store; loadTasksWithRawQuery is the
     * reading variant.
     */
    private void executeTaskQuery(MethodCall call, Result result) {
        String sql = call.argument("query");
        taskStore.executeRawQuery(sql);
        result.success(null);
    }
    /**
     * Sends updateProgress to Dart with these seven keys. The ints are boxed as Integer and the
     * byte counts and speed as Long, so the Dart side gets whatever numeric types those boxes map
     * to. channel is null after onDestroy.
     */
    private void sendProgressUpdate(@NonNull String taskId, int status, int progress, long currentByte, long totalByte, long speed, int contentId) {
        Map<String, Object> args = new HashMap<>();
        args.put("task_id", taskId);
        args.put("status", status);
        args.put("progress", progress);
        args.put("currentByte", currentByte);
        args.put("totalByte", totalByte);
        args.put("contentId", contentId);
        args.put("speed", speed);
        channel.invokeMethod("updateProgress", args);
    }

    /**
     * Packs every download parameter into the worker's input Data and adds the current
     * callbackHandle and debug flag. savedDir is stored under the key saved_file. The request id
     * exists as soon as build returns, so callers read getId before or after enqueue and use that
     * UUID as the task id. Every request gets the flutter_download_task tag, which is what
     * cancelAllTasks and pauseAll cancel by.
     */
    @NonNull
    private WorkRequest buildWorkRequest(@NonNull String url, String savedDir, String fileName, String headers, boolean showNotification, boolean openFileFromNotification, boolean isResume, boolean requiresStorageNotLow, boolean saveInPublicStorage, @NonNull String contentId) {
        Data inputData = new Data.Builder()
                .putString("url", url)
                .putString("content_id", contentId)
                .putString("saved_file", savedDir)
                .putString("file_name", fileName)
                .putString("headers", headers)
                .putBoolean("show_notification", showNotification)
                .putBoolean("open_file_from_notification", openFileFromNotification)
                .putBoolean("is_resume", isResume)
                .putLong("callback_handle", callbackHandle)
                .putBoolean("debug", debugMode == 1)
                .putBoolean("save_in_public_storage", saveInPublicStorage)
                .build();
        // The storage-not-low requirement is the only constraint. Work that asks to be retried
        // waits with exponential backoff starting at 10 seconds.
        return new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiresStorageNotLow(requiresStorageNotLow).build())
                .addTag("flutter_download_task")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .setInputData(inputData)
                .build();
    }

    /**
     * task_id must be a UUID string or UUID.fromString throws before anything is cancelled. Only
     * the download row is deleted; the task row stays in the task store.
     */
    private void cancelTask(MethodCall call, Result result) {
        String task_id = call.argument("task_id");
        WorkManager.getInstance(context).cancelWorkById(UUID.fromString(task_id));
        downloadStore.deleteByTaskId(task_id);
        result.success(null);
    }

    /**
     * Cancels every request carrying the shared tag and empties the download store; task rows are
     * left in place.
     */
    private void cancelAllTasks(MethodCall call, Result result) {
        WorkManager.getInstance(context).cancelAllWorkByTag("flutter_download_task");
        downloadStore.deleteAll();
        result.success(null);
    }

    /**
     * Picks a restart path from the stored status: PAUSED goes to resumeTask, FAILED or CANCELED
     * to retryTask, and UNDEFINED builds a fresh request here. Any other status replies
     * invalid_status_download. resumeTask and retryTask hand statuses they do not take back to
     * this method. Because each hands over only statuses the other accepts, they do not loop, and
     * each path replies exactly once.
     */
    private void handleExistingTask(@NonNull MethodCall call, @NonNull Result result, @NonNull TaskInfo taskInfo) {
        if (taskInfo.status == TaskStatus.PAUSED) {
            resumeTask(call, result, String.valueOf(taskInfo.contentId));
        } else if (taskInfo.status == TaskStatus.UNDEFINED) {
            // The request is not a resume, and storage-not-low is forced to true whatever the
            // caller passed.
            WorkRequest workRequest = buildWorkRequest(taskInfo.url, taskInfo.savedDir, taskInfo.fileName, taskInfo.headers, taskInfo.showNotification, taskInfo.openFileFromNotification, false, true, taskInfo.saveInPublicStorage, String.valueOf(taskInfo.contentId));
            WorkManager.getInstance(context).enqueue(workRequest);
            String uuid = workRequest.getId().toString();
            // The UUID is pushed to Dart before either store holds it.
            sendProgressUpdate(uuid, TaskStatus.ENQUEUED, 0, 0, 0, 0, taskInfo.contentId);
            // The new work UUID becomes the task id in both tables, so later lookups by task id
            // find the new request. Priority is raised to FIRST.
            taskStore.updatePriority(String.valueOf(taskInfo.contentId), TaskPriority.FIRST);
            taskStore.updateTaskId(uuid, String.valueOf(taskInfo.contentId));
            downloadStore.updateTaskId(String.valueOf(taskInfo.contentId), uuid);
            // Replies with the new UUID, the same value now stored in both tables.
            result.success(uuid);
        } else if (taskInfo.status == TaskStatus.FAILED || taskInfo.status == TaskStatus.CANCELED) {
            retryTask(call, result, String.valueOf(taskInfo.contentId));
        } else {
            result.error("invalid_status_download", "Fail", null);
        }
    }

    /**
     * Reads every argument up front. The four booleans are unboxed, so a missing one throws
     * NullPointerException, and contentId must parse as an int on the new-download paths. An
     * existing task for the content id is either restarted or rejected. Otherwise a fresh request
     * is enqueued, its UUID is replied and pushed as ENQUEUED, and rows are written to both
     * stores.
     */
    private void enqueueDownload(MethodCall call, Result result) {
        String urlArg = call.argument("url");
        String savedDirArg = call.argument("saved_dir");
        String fileNameArg = call.argument("file_name");
        String headersArg = call.argument("headers");
        String priorityArg = call.argument("priority");
        String contentIdArg = call.argument("contentId");
        boolean showNotificationArg = call.argument("show_notification");
        boolean openFileFromNotification = call.argument("open_file_from_notification");
        boolean requiresStorageNotLow = call.argument("requires_storage_not_low");
        boolean saveInPublicStorage = call.argument("save_in_public_storage");
        String titleArg = call.argument("title");
        String imageUrlArg = call.argument("image_url");
        String pathArg = call.argument("path");
        String srtPathArg = call.argument("srt_path");
        String downloadDateArg = call.argument("downloadDate");
        String seenDateArg = call.argument("seenDate");
        String keyDownloadArg = call.argument("keyDownload");
        String srtKeyArg = call.argument("srtKey");
        // fileName (camelCase) goes only to the download row, while file_name goes to the worker
        // and the task row.
        String fileNameArgument = call.argument("fileName");
        String seasonTitleArg = call.argument("seasonTitle");
        // Fails fast on a missing url, because the contains checks below need a non-null value.
        Objects.requireNonNull(urlArg);

        // a subtitle file that is already stored is not enqueued again
        if (urlArg.contains(".srt")) {
            // The lookup uses the exact URL and runs before the content-id check, so the same
            // subtitle URL is refused even under a different content id.
            TaskInfo taskByUrl = taskStore.loadTaskByUrl(urlArg);
            if (taskByUrl != null) {
                result.error("invalid_data", "Exists data from database", null);
                return;
            }
        }
        TaskInfo taskByContentId = taskStore.loadTaskByContentId(contentIdArg);
        if (taskByContentId != null) {
            // Only statuses numerically greater than COMPLETE are restarted. COMPLETE and anything
            // lower reply invalid_data, so a finished or running download is never enqueued twice.
            if (taskByContentId.status > TaskStatus.COMPLETE) {
                handleExistingTask(call, result, taskByContentId);
            } else {
                result.error("invalid_data", "Exists data from database", null);
            }
        } else if (urlArg.contains(".srt")) {
            // Subtitle downloads get SECOND priority and send no analytics event. Otherwise
            // they match the branch below.
            WorkRequest workRequest = buildWorkRequest(urlArg, savedDirArg, fileNameArg, headersArg, showNotificationArg, openFileFromNotification, false, requiresStorageNotLow, saveInPublicStorage, contentIdArg);
            WorkManager.getInstance(context).enqueue(workRequest);
            String id = workRequest.getId().toString();
            result.success(id);
            // Integer.parseInt runs after the reply has been sent, so a non-numeric contentId
            // throws with the request already enqueued.
            sendProgressUpdate(id, TaskStatus.ENQUEUED, 0, 0, 0, 0, Integer.parseInt(contentIdArg));
            // Task rows start ENQUEUED with zero progress and bytes. Subtitle tasks get SECOND
            // priority, and other downloads get FIRST.
            taskStore.insertTask(id, urlArg, TaskStatus.ENQUEUED, 0, 0, 0, fileNameArg, savedDirArg, headersArg, showNotificationArg, openFileFromNotification, saveInPublicStorage, TaskPriority.SECOND, Integer.parseInt(contentIdArg), 0);
            downloadStore.insert(Integer.parseInt(contentIdArg), titleArg, urlArg, imageUrlArg, false, pathArg, srtPathArg, 0, 100, downloadDateArg, seenDateArg, false, 1, id, 0, 0, 0, false, keyDownloadArg, srtKeyArg, fileNameArgument, seasonTitleArg, 0);
        } else {
            WorkRequest workRequest = buildWorkRequest(urlArg, savedDirArg, fileNameArg, headersArg, showNotificationArg, openFileFromNotification, false, requiresStorageNotLow, saveInPublicStorage, contentIdArg);
            WorkManager.getInstance(context).enqueue(workRequest);
            String id = workRequest.getId().toString();
            // The reply carries the same UUID that both stores receive below.
            result.success(id);

            sendProgressUpdate(id, TaskStatus.ENQUEUED, 0, 0, 0, 0, Integer.parseInt(contentIdArg));

            taskStore.insertTask(id, urlArg, TaskStatus.ENQUEUED, 0, 0, 0, fileNameArg, savedDirArg, headersArg, showNotificationArg, openFileFromNotification, saveInPublicStorage, TaskPriority.FIRST, Integer.parseInt(contentIdArg), 0);
            downloadStore.insert(Integer.parseInt(contentIdArg), titleArg, urlArg, imageUrlArg, false, pathArg, srtPathArg, 0, 100, downloadDateArg, seenDateArg, false, 1, id, 0, 0, 0, false, keyDownloadArg, srtKeyArg, fileNameArgument, seasonTitleArg, 0);
            // Only non-subtitle starts log an event. Its flag is always false here, whereas pause,
            // resume, retry and delete pass whether the stored URL contains PushId.
            AnalyticsLogger analyticsLogger = new AnalyticsLogger();
            analyticsLogger.sendStartDownloadEvent(contentIdArg, false);

        }
    }

    /**
     * Arguments are positional: index 0 is the dispatcher handle and index 1 is the debug mode,
     * where 1 turns debug on. The handle is stored in private preferences so it outlives
     * this instance.
     */
    private void initialize(@NonNull MethodCall call, @NonNull Result result) {
        List<Object> args = call.arguments();
        // Each element is converted with toString before parsing, so a handle sent as an Integer
        // or a Long parses the same way; a non-numeric value throws NumberFormatException.
        long dispatcherHandle = Long.parseLong(args.get(0).toString());
        debugMode = Integer.parseInt(args.get(1).toString());
        SharedPreferences preferences = context.getSharedPreferences("torneza.downloader.pref", Context.MODE_PRIVATE);
        // The handle is stored with apply, which writes to disk asynchronously, and it is not kept
        // in any field of this object.
        preferences.edit().putLong("callback_dispatcher_handle_key", dispatcherHandle).apply();
        result.success(null);
    }

    /**
     * Joins each download row to the task list by taskId with a nested loop, doing downloads ×
     * tasks comparisons. Status, progress, bytes and speed come from the matching task, not from
     * the download row. If several tasks share an id, the last one in list order wins.
     */
    private void loadDownloads(MethodCall call, Result result) {
        List<DownloadItem> downloadItemList = downloadStore.getAll();
        List<TaskInfo> taskInfoList = taskStore.loadAllTasks();
        List<Map<String, Object>> itemMapList = new ArrayList<>();

        for (DownloadItem downloadItem : downloadItemList){
            Map<String, Object> itemMap = new HashMap<>();

            // These stay 0 for a download whose task row no longer exists, for example after
            // cancelAllTasks has cleared only the download store.
            int status = 0, progress =0;

            long currentByte = 0;
            long totalByte = 0;
            long speed = 0;
            for(TaskInfo taskInfo: taskInfoList){
                if(downloadItem.taskId.equals(taskInfo.taskId)){
                    progress = taskInfo.progress;
                    totalByte = taskInfo.totalByte;
                    currentByte = taskInfo.currentByte;
                    status = taskInfo.status;
                    speed = taskInfo.speed;
                }
            }
            itemMap.put("id", downloadItem.id);
            itemMap.put("contentId", downloadItem.contentId);
            itemMap.put("title", downloadItem.title);
            itemMap.put("url", downloadItem.url);
            itemMap.put("image_url", downloadItem.imageUrl);
            itemMap.put("is_movie", downloadItem.isMovie);
            itemMap.put("path", downloadItem.path);
            itemMap.put("srt_path", downloadItem.srtPath);
            itemMap.put("order", downloadItem.order);
            itemMap.put("parentId", downloadItem.parentId);
            itemMap.put("downloadDate", downloadItem.downloadDate);
            itemMap.put("seenDate", downloadItem.seenDate);
            itemMap.put("seen", downloadItem.seen);
            // This is the task's status; the download row's own status field is never sent.
            itemMap.put("status", status);
            itemMap.put("speed", speed);
            itemMap.put("taskId", downloadItem.taskId);
            itemMap.put("progress", progress);
            itemMap.put("currentByte", currentByte);
            itemMap.put("totalByte", totalByte);
            itemMap.put("isSrt", downloadItem.isSrt);
            itemMap.put("keyDownload", downloadItem.keyDownload);
            itemMap.put("srtKey", downloadItem.srtKey);
            itemMap.put("fileName", downloadItem.fileName);
            itemMap.put("seasonTitle", downloadItem.seasonTitle);
            itemMap.put("priorityStatus", downloadItem.priorityStatus);

            itemMapList.add(itemMap);

        }

        result.success(itemMapList);
    }


    /**
     * Same merge and key set as loadDownloads, but the download rows come from the SQL in the
     * query argument, while the task list is still loaded whole. The two methods call put in a
     * different order, but HashMap keeps no order, so the result is the same.
     */
    private void loadDownloadsWithRawQuery(MethodCall call, Result result) {
        String sql = call.argument("query");
        List<TaskInfo> taskInfoList = taskStore.loadAllTasks();
        List<DownloadItem> downloadItemList = downloadStore.queryRaw(sql);
        List<Map<String, Object>> itemMapList = new ArrayList<>();

        for (DownloadItem downloadItem : downloadItemList){
            Map<String, Object> itemMap = new HashMap<>();

            int status = 0, progress =0;

            long currentByte = 0;
            long totalByte = 0;
            long speed = 0;
            for(TaskInfo taskInfo: taskInfoList){
                if(downloadItem.taskId.equals(taskInfo.taskId)){
                    progress = taskInfo.progress;
                    totalByte = taskInfo.totalByte;
                    currentByte = taskInfo.currentByte;
                    status = taskInfo.status;
                    speed = taskInfo.speed;
                }
            }
            itemMap.put("id", downloadItem.id);
            itemMap.put("contentId", downloadItem.contentId);
            itemMap.put("title", downloadItem.title);
            itemMap.put("url", downloadItem.url);
            itemMap.put("image_url", downloadItem.imageUrl);
            itemMap.put("is_movie", downloadItem.isMovie);
            itemMap.put("path", downloadItem.path);
            itemMap.put("srt_path", downloadItem.srtPath);
            itemMap.put("order", downloadItem.order);
            itemMap.put("parentId", downloadItem.parentId);
            itemMap.put("speed", speed);
            itemMap.put("downloadDate", downloadItem.downloadDate);
            itemMap.put("seenDate", downloadItem.seenDate);
            itemMap.put("seen", downloadItem.seen);
            itemMap.put("status", status);
            itemMap.put("taskId", downloadItem.taskId);
            itemMap.put("progress", progress);
            itemMap.put("currentByte", currentByte);
            itemMap.put("totalByte", totalByte);
            itemMap.put("isSrt", downloadItem.isSrt);
            itemMap.put("keyDownload", downloadItem.keyDownload);
            itemMap.put("srtKey", downloadItem.srtKey);
            itemMap.put("fileName", downloadItem.fileName);
            itemMap.put("seasonTitle", downloadItem.seasonTitle);
            itemMap.put("priorityStatus", downloadItem.priorityStatus);

            itemMapList.add(itemMap);

        }

        result.success(itemMapList);
    }

    /**
     * Maps every task row to channel keys, mixing snake_case (task_id, file_name, saved_dir,
     * time_created) with camelCase (contentId, totalByte, priorityStatus). Dart receives these
     * exact strings.
     */
    private void loadTasks(MethodCall call, Result result) {
        List<TaskInfo> tasks = taskStore.loadAllTasks();
        List<Map<String, Object>> taskMaps = new ArrayList<>();
        for (TaskInfo task : tasks) {
            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("task_id", task.taskId);
            taskMap.put("contentId", task.contentId);
            taskMap.put("status", task.status);
            taskMap.put("progress", task.progress);
            taskMap.put("currentByte", task.currentByte);
            taskMap.put("totalByte", task.totalByte);
            taskMap.put("url", task.url);
            taskMap.put("file_name", task.fileName);
            taskMap.put("saved_dir", task.savedDir);
            taskMap.put("time_created", task.timeCreated);
            taskMap.put("priorityStatus", task.priorityStatus);
            taskMap.put("speed", task.speed);
            taskMaps.add(taskMap);
        }
        result.success(taskMaps);
    }

    private void loadTasksWithRawQuery(MethodCall call, Result result) {
        String sql = call.argument("query");
        // Rows come from the SQL in the query argument; the keys are the same as in loadTasks.
        List<TaskInfo> tasks = taskStore.queryTasks(sql);
        List<Map<String, Object>> taskMaps = new ArrayList<>();
        for (TaskInfo task : tasks) {
            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("task_id", task.taskId);
            taskMap.put("status", task.status);
            taskMap.put("contentId", task.contentId);
            taskMap.put("priorityStatus", task.priorityStatus);
            taskMap.put("progress", task.progress);
            taskMap.put("currentByte", task.currentByte);
            taskMap.put("totalByte", task.totalByte);
            taskMap.put("url", task.url);
            taskMap.put("speed", task.speed);
            taskMap.put("file_name", task.fileName);
            taskMap.put("saved_dir", task.savedDir);
            taskMap.put("time_created", task.timeCreated);
            taskMaps.add(taskMap);
        }
        result.success(taskMaps);
    }

    /**
     * Replies with a one-element list shaped like the loadTasks entries, or an error when no task
     * has the content id.
     */
    private void loadTaskByContentId(MethodCall call, Result result) {
        // Reached through the channel name loadTasksWithTaskId, but the lookup key is the
        // contentId argument.
        String contentId = call.argument("contentId");
        TaskInfo taskByContentId = taskStore.loadTaskByContentId(contentId);
        if (taskByContentId == null) {
            result.error("invalid_task_id", "not found task corresponding to given task id", null);
            return;
        }
        List<Map<String, Object>> taskMaps = new ArrayList<>();
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("task_id", taskByContentId.taskId);
        taskMap.put("status", taskByContentId.status);
        taskMap.put("priorityStatus", taskByContentId.priorityStatus);
        taskMap.put("contentId", taskByContentId.contentId);
        taskMap.put("progress", taskByContentId.progress);
        taskMap.put("currentByte", taskByContentId.currentByte);
        taskMap.put("totalByte", taskByContentId.totalByte);
        taskMap.put("url", taskByContentId.url);
        taskMap.put("speed", taskByContentId.speed);
        taskMap.put("file_name", taskByContentId.fileName);
        taskMap.put("saved_dir", taskByContentId.savedDir);
        taskMap.put("time_created", taskByContentId.timeCreated);
        taskMaps.add(taskMap);
        result.success(taskMaps);
    }

    /**
     * Only a COMPLETE task can be opened. The path is savedDir plus the stored file name, or the
     * last URL segment when that name is null. Replies true when FileOpener returned an intent and
     * the activity was started, and false when no intent was found.
     */
    private void openDownload(MethodCall call, Result result) {
        String contentId = call.argument("contentId");
        TaskInfo taskByContentId = taskStore.loadTaskByContentId(contentId);
        if (taskByContentId != null) {
            if (taskByContentId.status == TaskStatus.COMPLETE) {
                String url = taskByContentId.url;
                String savedDir = taskByContentId.savedDir;
                String filename = taskByContentId.fileName;
                if (filename == null) {
                    // Example: a URL ending in /media/ep1.mp4 yields ep1.mp4. A URL with no slash
                    // makes lastIndexOf return -1, so the whole URL becomes the name.
                    filename = url.substring(url.lastIndexOf("/") + 1, url.length());
                }
                String savedFilePath = savedDir + File.separator + filename;
                Intent findViewIntent = FileOpener.findViewIntent(context, savedFilePath, taskByContentId.mimeType);
                Boolean opened = findViewIntent != null;
                if (findViewIntent != null) {
                    context.startActivity(findViewIntent);
                }
                result.success(opened);
            } else {
                result.error("invalid_status", "only success task can be opened", null);
            }
        } else {
            result.error("invalid_task_id", "not found task corresponding to given task id", null);
        }
    }

    /**
     * Marks the task paused in the store with both flags true and re-sets the download row to the
     * given task_id. It then cancels that work request and logs a pause event. task_id must be a
     * UUID string or the cancel step throws after the store updates are done.
     */
    private void pauseTask(MethodCall call, Result result) {
        String contentId = call.argument("contentId");
        String task_id = call.argument("task_id");
        taskStore.updatePauseState(contentId, true, true);
        downloadStore.updateTaskId(contentId, task_id);
        WorkManager.getInstance(context).cancelWorkById(UUID.fromString(task_id));
        TaskInfo taskByContentId = taskStore.loadTaskByContentId(contentId);
        // No event is sent when no task row exists. The event's flag is whether the stored URL
        // contains PushId.
        if (taskByContentId != null && contentId != null) {
            AnalyticsLogger analyticsLogger = new AnalyticsLogger();
            analyticsLogger.sendPauseDownloadEvent(contentId, taskByContentId.url.contains("PushId"));
        }
        result.success(null);
    }

    /**
     * Marks every task paused in the store, then cancels every tagged request. Task rows keep
     * their work ids, so resume and resumeAll can later rebuild requests from those rows.
     */
    private void pauseAll(MethodCall call, MethodChannel.Result result) {

        taskStore.pauseAllTasks();
        WorkManager.getInstance(context).cancelAllWorkByTag("flutter_download_task");
        result.success(null);
    }

    /**
     * Unlike initialize, this keeps the handle in callbackHandle as well as under the preferences
     * key callback. Only requests built after this call carry the new handle.
     */
    private void registerCallback(@NonNull MethodCall call, @NonNull Result result) {
        List<Object> args = call.arguments();
        callbackHandle = Long.parseLong(args.get(0).toString());
        SharedPreferences preferences = context.getSharedPreferences("torneza.downloader.pref", Context.MODE_PRIVATE);
        preferences.edit().putLong("callback", callbackHandle).apply();
        result.success(null);
    }

    /**
     * Deletes the file, both rows, the work request and the task's notification, then logs a
     * delete event. The boolean from file.delete is ignored, so a file that is already gone does
     * not stop the cleanup. An exception in the try block, such as a malformed task_id, replies
     * cannot_deleted, and the steps that ran before the failure stay done.
     */
    private void removeTask(@NonNull MethodCall call, @NonNull Result result) {
        String task_id = call.argument("task_id");
        String contentId = call.argument("contentId");
        boolean shouldDeleteContent = call.argument("should_delete_content");
        TaskInfo taskByContentId = taskStore.loadTaskByContentId(contentId);
        try {
            if (taskByContentId != null) {
                String filename = taskByContentId.fileName;
                if (filename == null) {
                    filename = taskByContentId.url.substring(taskByContentId.url.lastIndexOf("/") + 1, taskByContentId.url.length());
                }
                String saveFilePath = taskByContentId.savedDir + File.separator + filename;
                File file = new File(saveFilePath);
                file.delete();
                taskStore.deleteTask(contentId);
                downloadStore.deleteByContentId(contentId);
                WorkManager.getInstance(context).cancelWorkById(UUID.fromString(task_id));
                NotificationManagerCompat.from(context).cancel(taskByContentId.notificationId);
                AnalyticsLogger analyticsLogger = new AnalyticsLogger();
                analyticsLogger.sendDeleteDownloadEvent(contentId, taskByContentId.url.contains("PushId"));
                result.success(null);
                return;
            }
            result.error("invalid_task_id", "not found task corresponding to given task id", null);
        } catch (Exception e) {
            result.error("cannot_deleted", e.getMessage(), null);
        }
    }

    /**
     * Only a PAUSED task whose partial file still exists is resumed. The new request is marked as
     * a resume, its id is replied and pushed as RUNNING with the stored progress, and the task row
     * and download row are rewritten to that id before the request is enqueued. Other statuses go
     * to handleExistingTask, and an unknown content id replies invalid_task_id.
     */
    private void resumeTask(MethodCall call, Result result, String contentId) {
        TaskInfo taskInfo = taskStore.loadTaskByContentId(contentId);
        // Read before the task is checked, so a call without requires_storage_not_low throws even
        // for an unknown id. When this method is reached from enqueue, it uses enqueue's own
        // argument.
        boolean requiresStorageNotLow = call.argument("requires_storage_not_low");
        if (taskInfo != null) {
            if (taskInfo.status == TaskStatus.PAUSED) {
                String filename = taskInfo.fileName;
                if (filename == null) {
                    filename = taskInfo.url.substring(taskInfo.url.lastIndexOf("/") + 1, taskInfo.url.length());
                }
                if (new File(taskInfo.savedDir + File.separator + filename).exists()) {
                    // The stored file name is passed even when it is null, not the URL-derived
                    // name used for the existence check above.
                    WorkRequest workRequest = buildWorkRequest(taskInfo.url, taskInfo.savedDir, taskInfo.fileName, taskInfo.headers, taskInfo.showNotification, taskInfo.openFileFromNotification, true, requiresStorageNotLow, taskInfo.saveInPublicStorage, contentId);
                    String id = workRequest.getId().toString();
                    result.success(id);
                    sendProgressUpdate(id, TaskStatus.RUNNING, taskInfo.progress, taskInfo.currentByte, taskInfo.totalByte, taskInfo.speed, Integer.parseInt(contentId));
                    taskStore.updateTaskState(id, TaskStatus.RUNNING, taskInfo.progress, taskInfo.currentByte, taskInfo.totalByte, taskInfo.speed, false, contentId);
                    downloadStore.updateTaskId(contentId, id);
                    WorkManager.getInstance(context).enqueue(workRequest);
                    AnalyticsLogger analyticsLogger = new AnalyticsLogger();
                    analyticsLogger.sendResumeDownloadEvent(contentId, taskInfo.url.contains("PushId"));
                    return;
                }
                // Undoes pauseTask's updatePauseState(true, true) before reporting that no partial
                // data exists to resume from.
                taskStore.updatePauseState(contentId, false, false);
                result.error("invalid_data", "not found partial downloaded data, this task cannot be resumed", null);
            } else {
                handleExistingTask(call, result, taskInfo);
            }
            return;
        }
        result.error("invalid_task_id", "not found task corresponding to given task id", null);
    }

    /**
     * Starts at most one task. If the store reports a priority task, nothing happens. Otherwise
     * the task from loadNextTask is restarted through handleExistingTask according to its stored
     * status. Replies null when there is nothing to start; otherwise the chosen path replies,
     * possibly with an error.
     */
    private void resumeAll(MethodCall call, Result result) {

        if (taskStore.hasPriorityTask()) {
            result.success(null);
            return;
        }
        TaskInfo taskInfo = taskStore.loadNextTask();
        if (taskInfo != null) {
            handleExistingTask(call, result, taskInfo);
        } else {
            result.success(null);
        }

    }


    /**
     * A FAILED or CANCELED task is rebuilt as a fresh download, not a resume. Its stored progress,
     * bytes and speed are still reused in the ENQUEUED push and in the task row. Other statuses go
     * to handleExistingTask, and an unknown content id replies invalid_task_id. contentId must
     * parse as an int.
     */
    private void retryTask(@NonNull MethodCall call, @NonNull Result result, @NonNull String contentId) {
        TaskInfo taskInfo = taskStore.loadTaskByContentId(contentId);
        boolean requiresStorageNotLow = call.argument("requires_storage_not_low");
        if (taskInfo != null) {
            if (taskInfo.status == TaskStatus.FAILED || taskInfo.status == TaskStatus.CANCELED) {

                WorkRequest workRequest = buildWorkRequest(taskInfo.url, taskInfo.savedDir, taskInfo.fileName, taskInfo.headers, taskInfo.showNotification, taskInfo.openFileFromNotification, false, requiresStorageNotLow, taskInfo.saveInPublicStorage, contentId);
                String id = workRequest.getId().toString();
                result.success(id);
                sendProgressUpdate(id, TaskStatus.ENQUEUED, taskInfo.progress, taskInfo.currentByte, taskInfo.totalByte, taskInfo.speed, Integer.parseInt(contentId));
                taskStore.updateTaskState(id, TaskStatus.ENQUEUED, taskInfo.progress, taskInfo.currentByte, taskInfo.totalByte, taskInfo.speed, false, contentId);
                downloadStore.updateTaskId(contentId, id);
                WorkManager.getInstance(context).enqueue(workRequest);
                AnalyticsLogger analyticsLogger = new AnalyticsLogger();
                // The event's flag is whether the stored URL contains PushId, as in pause, resume
                // and delete.
                analyticsLogger.sendRetryDownloadEvent(contentId, taskInfo.url.contains("PushId"));
                return;
            }
            handleExistingTask(call, result, taskInfo);
            return;
        }
        result.error("invalid_task_id", "not found task corresponding to given task id", null);
    }

    /**
     * Detaches the handler and drops the channel and context. Requests already handed to
     * WorkManager are not cancelled here, and the stores are left untouched.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        this.context = null;
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    /**
     * Dispatches on the exact method name, and any name not listed replies notImplemented. resume
     * and retry pass the contentId argument straight through, and the other handlers read their
     * own arguments. Each handler replies through result itself.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("initialize")) {
            initialize(call, result);
        } else if (call.method.equals("registerCallback")) {
            registerCallback(call, result);
        } else if (call.method.equals("enqueue")) {
            enqueueDownload(call, result);
        } else if (call.method.equals("loadTasks")) {
            loadTasks(call, result);
        } else if (call.method.equals("loadDownloads")) {
            loadDownloads(call, result);
        } else if (call.method.equals("loadTasksWithRawQuery")) {
            loadTasksWithRawQuery(call, result);
        } else if (call.method.equals("loadTasksWithTaskId")) {
            loadTaskByContentId(call, result);
        } else if (call.method.equals("loadDownloadWithRawQuery")) {
            loadDownloadsWithRawQuery(call, result);
        } else if (call.method.equals("runTaskRawQuery")) {
            executeTaskQuery(call, result);
        } else if (call.method.equals("runDownloadRawQuery")) {
            executeDownloadQuery(call, result);
        } else if (call.method.equals("cancel")) {
            cancelTask(call, result);
        } else if (call.method.equals("cancelAll")) {
            cancelAllTasks(call, result);
        } else if (call.method.equals("pause")) {
            pauseTask(call, result);
        } else if (call.method.equals("resume")) {
            resumeTask(call, result, call.argument("contentId"));
        } else if (call.method.equals("retry")) {
            retryTask(call, result, call.argument("contentId"));
        } else if (call.method.equals("open")) {
            openDownload(call, result);
        } else if (call.method.equals("remove")) {
            removeTask(call, result);
        } else if (call.method.equals("pauseAll")) {
            pauseAll(call, result);
        } else if (call.method.equals("resumeAll")) {
            resumeAll(call, result);

        } else {
            result.notImplemented();
        }
    }
}
