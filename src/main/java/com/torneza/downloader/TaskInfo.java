/*
 * Carries one download task's stored values as public mutable fields, each filled by a one-to-one
 * assignment in the constructor. DownloadWorker reads notificationId for its notification and the
 * two pause flags after a stop.
 */
package com.torneza.downloader;

/**
 * Plain holder for one task row. notificationId is the row's _id.
 */
public class TaskInfo {
    public int notificationId, status, progress, priorityStatus, contentId;
    public String taskId, url, fileName, savedDir, headers, mimeType;
    public long currentByte, totalByte, timeCreated, timeUpdated, speed;
    /**
     * forcePause and userPause decide whether a stopped worker leaves the task PAUSED rather than
     * CANCELED.
     */
    public boolean resumable, showNotification, openFileFromNotification, saveInPublicStorage, forcePause, userPause;

    /**
     * The parameters come in a different order from the field declarations. Callers must follow
     * this list, not the field order, since swapping two ints, longs or booleans still compiles.
     */
    public TaskInfo(int notificationId, String taskId, int status, int progress, long currentByte, long totalByte,
                    String url, String fileName, String savedDir, String headers, String mimeType,
                    boolean resumable, boolean showNotification, boolean openFileFromNotification,
                    long timeCreated, boolean saveInPublicStorage, long timeUpdated, int priorityStatus,
                    int contentId, boolean forcePause, boolean userPause, long speed) {
        this.notificationId = notificationId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.currentByte = currentByte;
        this.totalByte = totalByte;
        this.url = url;
        this.fileName = fileName;
        this.savedDir = savedDir;
        this.headers = headers;
        this.mimeType = mimeType;
        this.resumable = resumable;
        this.showNotification = showNotification;
        this.openFileFromNotification = openFileFromNotification;
        this.timeCreated = timeCreated;
        this.saveInPublicStorage = saveInPublicStorage;
        this.timeUpdated = timeUpdated;
        this.priorityStatus = priorityStatus;
        this.contentId = contentId;
        this.forcePause = forcePause;
        this.userPause = userPause;
        this.speed = speed;
    }
}
