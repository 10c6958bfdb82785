/*
 * Holds one download's metadata as plain package-visible fields, set once by the constructor and
 * rendered by toString. The plugin reads these fields directly when it builds the per-item maps it
 * sends over the channel. It takes status, progress and byte counts from the matching task row,
 * not from this item's own fields.
 */
package com.torneza.downloader;

public class DownloadItem {
    /**
     * None of these fields is final or private, so any code in the package can read or overwrite
     * them after construction.
     */
    int id, parentId, order, progress, currentByte, totalByte, status, priorityStatus;
    /**
     * taskId is the work-request UUID string that loadDownloads compares with each task's id
     * through equals, so it must not be null in rows the plugin reads.
     */
    String taskId, fileName, seasonTitle;
    String seenDate, downloadDate; int contentId;
    String title, url, imageUrl, path, srtPath; boolean isMovie, seen, isSrt;
    String keyDownload, srtKey;
    /**
     * Every field is passed by position, and long runs of arguments share a type: ints from order
     * to parentId and from status to totalByte, and Strings from keyDownload to seasonTitle. A
     * swapped pair therefore compiles silently.
     */
    public DownloadItem(int id, int contentId,
                        String title, String url, String imageUrl, boolean isMovie,
                        String path, String srtPath, int order, int parentId,
                        String downloadDate, String seenDate, boolean seen,
                        int status, String taskId, int progress, int currentByte, int totalByte,
                        boolean isSrt,
                        String keyDownload, String srtKey, String fileName, String seasonTitle, int priorityStatus) {
        this.id = id;
        this.contentId = contentId;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.isMovie = isMovie;
        this.path = path;
        this.srtPath = srtPath;
        this.order = order;
        this.parentId = parentId;
        this.downloadDate = downloadDate;
        this.seenDate = seenDate;
        this.seen = seen;
        this.status = status;
        this.taskId = taskId;
        this.progress = progress;
        this.currentByte = currentByte;
        this.totalByte = totalByte;
        this.priorityStatus = priorityStatus;
        this.isSrt = isSrt;
        this.keyDownload = keyDownload;
        this.srtKey = srtKey;
        this.fileName = fileName;
        this.seasonTitle = seasonTitle;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of every field. String values are single-quoted, so a null field
        // prints as 'null'. A few keys (image_url, is_movie, srt_path) use the snake_case spelling
        // of the channel maps, not the field names.
        return "DownloadItem{" +
                "id=" + id +
                ", contentId=" + contentId +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", image_url='" + imageUrl + '\'' +
                ", is_movie=" + isMovie +
                ", path='" + path + '\'' +
                ", srt_path='" + srtPath + '\'' +
                ", order=" + order +
                ", parentId=" + parentId +
                ", downloadDate='" + downloadDate + '\'' +
                ", seenDate='" + seenDate + '\'' +
                ", seen=" + seen +
                ", status=" + status +
                ", taskId='" + taskId + '\'' +
                ", progress=" + progress +
                ", currentByte=" + currentByte +
                ", totalByte=" + totalByte +
                ", isSrt=" + isSrt +
                ", keyDownload='" + keyDownload + '\'' +
                ", srtKey='" + srtKey + '\'' +
                ", fileName='" + fileName + '\'' +
                ", seasonTitle='" + seasonTitle + '\'' +
                ", priorityStatus=" + priorityStatus +
                '}';
    }
}
