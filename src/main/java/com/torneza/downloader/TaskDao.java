/*
 * Reads and writes the SQLite "task" table, which holds each download's WorkManager id, progress,
 * pause flags and queue priority; updates match rows by content_id. Every write method except
 * executeRawQuery runs in its own transaction that prints and swallows exceptions, so a failed
 * write leaves rows unchanged and the caller is not told. Priority acts as a single-slot
 * scheduler: updateTaskProgress sets FIRST while a task runs, hasPriorityTask finds such a row,
 * and loadNextTask hands out another row only when none exists. All reads turn rows into TaskInfo
 * through cursorToTask.
 */
package com.torneza.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.download.DownloadDbHelper;
import app.download.TaskPriority;
import app.download.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class TaskDao {

    /**
     * Connections are fetched from the helper on each call, so nothing is held open between calls.
     */
    private DownloadDbHelper dbHelper;
    /**
     * The projection for every query here. cursorToTask looks each column up by name with
     * getColumnIndexOrThrow, so a name missing from the cursor makes every load throw
     * IllegalArgumentException.
     */
    private final String[] COLUMNS = {"_id", "task_id", "content_id", "progress", "speed", "total_byte", "current_byte", "status", "url", "file_name", "force_pause", "saved_dir", "headers", "mime_type", "resumable", "user_pause", "open_file_from_notification", "show_notification", "time_created", "time_updated", "priority", "save_in_public_storage"};

    public TaskDao(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Flags are stored as integers and count as true only when exactly 1, so a stored 2 reads as
     * false.
     */
    private TaskInfo cursorToTask(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String taskId = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
        long speed = cursor.getLong(cursor.getColumnIndexOrThrow("speed"));
        long currentByte = cursor.getLong(cursor.getColumnIndexOrThrow("current_byte"));
        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_byte"));
        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String filename = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
        String savedDir = cursor.getString(cursor.getColumnIndexOrThrow("saved_dir"));
        String headers = cursor.getString(cursor.getColumnIndexOrThrow("headers"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        short resumable = cursor.getShort(cursor.getColumnIndexOrThrow("resumable"));
        short showNotification = cursor.getShort(cursor.getColumnIndexOrThrow("show_notification"));
        short openFileFromNotification = cursor.getShort(cursor.getColumnIndexOrThrow("open_file_from_notification"));
        long timeCreated = cursor.getLong(cursor.getColumnIndexOrThrow("time_created"));
        long timeUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("time_updated"));
        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        int forcePause = cursor.getInt(cursor.getColumnIndexOrThrow("force_pause"));
        int userPause = cursor.getInt(cursor.getColumnIndexOrThrow("user_pause"));
        int contentId = cursor.getInt(cursor.getColumnIndexOrThrow("content_id"));
        short savedInPublicStorage = cursor.getShort(cursor.getColumnIndexOrThrow("save_in_public_storage"));
        // The constructor order differs from the column order: time_created comes before
        // save_in_public_storage, then time_updated, and speed comes last. Arguments are
        // positional, so keep this order when editing.
        TaskInfo task = new TaskInfo(
                id,
                taskId,
                status,
                progress,
                currentByte,
                totalBytes,
                url,
                filename,
                savedDir,
                headers,
                mimeType,
                resumable == 1,
                showNotification == 1,
                openFileFromNotification == 1,
                timeCreated,
                savedInPublicStorage == 1,
                timeUpdated,
                priority,
                contentId,
                forcePause == 1,
                userPause == 1,
                speed
        );
        return task;
    }

    public void deleteTask(String contentId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            // Removes every row with that content_id, not just the newest one.
            db.delete("task", "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * New rows start with resumable, force_pause and user_pause at 0 and mime_type "unknown".
     * time_updated is left unset until a later update stamps it.
     */
    public void insertTask(String taskId, String url, int status, int progress, int currentBytes, int totalBytes, String fileName, String savedDir, String headers, boolean showNotification, boolean openFileFromNotification, boolean savedInPublicStorage, int priority, int contentId, long speed) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("url", url);
        values.put("status", status);
        values.put("priority", priority);
        values.put("content_id", contentId);
        values.put("progress", progress);
        values.put("speed", speed);
        values.put("total_byte", totalBytes);
        values.put("current_byte", currentBytes);
        values.put("file_name", fileName);
        values.put("saved_dir", savedDir);
        values.put("headers", headers);
        values.put("mime_type", "unknown");
        values.put("show_notification", showNotification ? 1 : 0);
        values.put("open_file_from_notification", openFileFromNotification ? 1 : 0);
        values.put("resumable", 0);
        values.put("force_pause", 0);
        values.put("user_pause", 0);
        values.put("time_created", System.currentTimeMillis());
        values.put("save_in_public_storage", savedInPublicStorage ? 1 : 0);
        db.beginTransaction();

        try {
            // CONFLICT_REPLACE deletes any row that breaks a uniqueness constraint of the schema
            // and inserts this one in its place.
            db.insertWithOnConflict("task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when any row holds priority FIRST, meaning one task currently owns the download
     * slot.
     */
    public boolean hasPriorityTask() {
        TaskInfo task = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // With limit "1" the loop runs at most once. The result only says whether such a row
        // exists.
        Cursor c = db.query("task", COLUMNS, "priority = ?", new String[]{String.valueOf(TaskPriority.FIRST)}, null, null, "_id DESC", "1");

        while (c.moveToNext()) {
            task = this.cursorToTask(c);
        }

        c.close();
        return task != null;
    }

    public boolean hasTaskWithContentId(String contentId) {
        TaskInfo task = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Same single-row lookup as loadTaskByContentId, reduced to a yes-or-no answer.
        Cursor c = db.query("task", COLUMNS, "content_id = ?", new String[]{contentId}, null, null, "_id DESC", "1");

        while (c.moveToNext()) {
            task = this.cursorToTask(c);
        }

        c.close();
        return task != null;
    }

    public List<TaskInfo> loadAllTasks() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = db.query("task", COLUMNS, null, null, null, null, null);
        List<TaskInfo> tasks = new ArrayList<>();

        while (c.moveToNext()) {
            TaskInfo task = this.cursorToTask(c);
            tasks.add(task);
        }

        c.close();
        return tasks;
    }

    public TaskInfo loadTaskByContentId(String contentId) {
        TaskInfo task = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // If several rows share a content id, the highest _id wins. It returns null when none
        // exists, which resumeDownload and retryDownload check.
        Cursor c = db.query("task", COLUMNS, "content_id = ?", new String[]{contentId}, null, null, "_id DESC", "1");

        while (c.moveToNext()) {
            task = this.cursorToTask(c);
        }

        c.close();
        return task;
    }

    public TaskInfo loadTaskByUrl(String url) {
        TaskInfo task = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("task", COLUMNS, "url = ?", new String[]{url}, null, null, "_id DESC", "1");

        while (c.moveToNext()) {
            task = cursorToTask(c);
        }

        c.close();
        return task;
    }

    public List<TaskInfo> queryTasks(String query) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // The SQL runs with no bind arguments. Its result must include every column in COLUMNS, or
        // cursorToTask throws.
        Cursor c = db.rawQuery(query, null);
        List<TaskInfo> tasks = new ArrayList<>();

        while (c.moveToNext()) {
            TaskInfo task = this.cursorToTask(c);
            tasks.add(task);
        }

        c.close();
        return tasks;
    }

    /**
     * Only touches FIRST rows. It sets force_pause and resumable but leaves status and
     * priority unchanged.
     */
    public void pauseAllTasks() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("force_pause", 1);
            values.put("resumable", 1);
            // Because priority stays FIRST, hasPriorityTask stays true and loadNextTask keeps
            // returning null until another update changes that row's priority.
            db.update("task", values, "priority = ? ", new String[]{String.valueOf(TaskPriority.FIRST)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null while a FIRST task exists. Otherwise it returns the row with the lowest
     * priority above FIRST that has show_notification 1 and is not user-paused.
     */
    public TaskInfo loadNextTask() {
        TaskInfo task = null;
        // The check and the query below are two separate reads with no transaction between them.
        if (hasPriorityTask()) {
            return null;
        } else {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // The arguments are bound as text and compared under SQLite column affinity.
            // user_pause != 1 admits 0 or any other value.
            String[] args = {"" + TaskPriority.FIRST, "1", "1"};
            // Sorting by priority ascending with limit 1 returns the smallest priority above
            // FIRST. Ties have no defined order because no second sort key is given.
            Cursor c = db.query("task", COLUMNS, "priority > ? AND show_notification = ? And user_pause != ? ", args, null, null, "priority", "1");

            while (c.moveToNext()) {
                task = this.cursorToTask(c);
            }

            c.close();
            return task;
        }
    }

    public void executeRawQuery(String sql) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Gets no bind arguments, so any values must already be written into the SQL text.
        Cursor c = db.rawQuery(sql, null);
        // A cursor runs its statement only when it is first moved.
        c.moveToFirst();
        c.close();
    }

    public void updatePriority(String contentId, int priority) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        db.beginTransaction();

        try {
            // Only the priority column changes. handleStatus uses this to give an undefined task
            // the FIRST slot.
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void updateTaskProgress(String contentId, int status, int progress, long currentBytes, long totalBytes, long speed, int priority) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("progress", progress);
        values.put("speed", speed);
        values.put("current_byte", currentBytes);
        values.put("total_byte", totalBytes);
        // Priority comes from status: RUNNING gives FIRST, COMPLETE gives NONE, and
        // anything else gives SECOND. A running task therefore blocks loadNextTask, and any
        // non-running, unfinished task goes back in the queue.
        values.put("priority", status == TaskStatus.RUNNING ? TaskPriority.FIRST : (status == TaskStatus.COMPLETE ? TaskPriority.NONE : TaskPriority.SECOND));
        db.beginTransaction();

        try {
            // Unlike updateTaskState, this leaves task_id, the pause flags and time_updated
            // untouched.
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Always resets force_pause and user_pause to 0 and stamps time_updated. Priority is not
     * written, so a RUNNING status set here does not claim the slot until updateTaskProgress
     * recomputes priority.
     */
    public void updateTaskState(String taskId, int status, int progress, long currentBytes, long totalBytes, long speed, boolean resumable, String contentId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("status", status);
        values.put("progress", progress);
        values.put("speed", speed);
        values.put("current_byte", currentBytes);
        values.put("total_byte", totalBytes);
        values.put("force_pause", 0);
        values.put("user_pause", 0);
        values.put("resumable", resumable ? 1 : 0);
        values.put("time_updated", System.currentTimeMillis());
        db.beginTransaction();

        try {
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void updateFileInfo(String taskId, String filename, String mimeType, String contentId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_name", filename);
        values.put("mime_type", mimeType);
        db.beginTransaction();

        try {
            // Matches by content_id alone.
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes both flags in one update. resumeDownload passes false and false to clear them when no
     * partial file exists.
     */
    public void updatePauseState(String contentId, boolean resumable, boolean userPause) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("resumable", resumable ? 1 : 0);
        values.put("user_pause", userPause ? 1 : 0);
        db.beginTransaction();

        try {
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The argument order is (taskId, contentId), while call sites pass DownloadDao.updateTaskId as
     * (contentId, taskId). Swapping them makes the update match no row. It also clears force_pause
     * and stamps time_updated.
     */
    public void updateTaskId(String taskId, String contentId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("force_pause", 0);
        values.put("time_updated", System.currentTimeMillis());
        db.beginTransaction();

        try {
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void updateUserPause(String contentId, boolean userPause) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A value of 1 keeps the row out of loadNextTask. Setting 0 makes it eligible again.
        values.put("user_pause", userPause ? 1 : 0);
        db.beginTransaction();

        try {
            db.update("task", values, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


}
