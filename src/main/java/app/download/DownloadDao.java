/*
 * Reads and writes rows of the download table, turning each row into a DownloadItem and each
 * insert call into one row. Every write gets the writable database from the shared
 * DownloadDbHelper and runs one statement inside a transaction. Any exception is caught and
 * printed, so a failed write is rolled back by endTransaction without the caller being told. Reads
 * walk a cursor that readDownload maps one row at a time, so any query read this way must return
 * every column readDownload looks up.
 */
package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torneza.downloader.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {

    /**
     * Projection used by getAll. readDownload finds columns by name, so the order here does not
     * matter, but dropping a name that readDownload reads makes getColumnIndexOrThrow throw.
     */
    private final String[] columns = {
            "_id",
            "taskId",
            "contentId",
            "title",
            "url",
            "image_url",
            "is_movie",
            "path",
            "srt_path",
            "_order",
            "parentId",
            "downloadDate",
            "seenDate",
            "seen",
            "status",
            "progress",
            "currentByte",
            "totalByte",
            "isSrt",
            "keyDownload",
            "seasonTitle",
            "priorityStatus",
            "fileName",
            "srtKey"
    };

    private final DownloadDbHelper dbHelper;

    public DownloadDao(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     * The three flag columns hold 0 or 1, and only 1 maps to true. The arguments follow insert's
     * parameter order with the row's _id in front. The constructor takes them by position, so
     * swapping two values of the same type would still compile and mix up fields.
     */
    private DownloadItem readDownload(Cursor c) {
        DownloadItem item = new DownloadItem(
                c.getInt(c.getColumnIndexOrThrow("_id")),
                c.getInt(c.getColumnIndexOrThrow("contentId")),
                c.getString(c.getColumnIndexOrThrow("title")),
                c.getString(c.getColumnIndexOrThrow("url")),
                c.getString(c.getColumnIndexOrThrow("image_url")),
                c.getShort(c.getColumnIndexOrThrow("is_movie")) == 1,
                c.getString(c.getColumnIndexOrThrow("path")),
                c.getString(c.getColumnIndexOrThrow("srt_path")),
                c.getInt(c.getColumnIndexOrThrow("_order")),
                c.getInt(c.getColumnIndexOrThrow("parentId")),
                c.getString(c.getColumnIndexOrThrow("downloadDate")),
                c.getString(c.getColumnIndexOrThrow("seenDate")),
                c.getShort(c.getColumnIndexOrThrow("seen")) == 1,
                c.getInt(c.getColumnIndexOrThrow("status")),
                c.getString(c.getColumnIndexOrThrow("taskId")),
                c.getInt(c.getColumnIndexOrThrow("progress")),
                c.getInt(c.getColumnIndexOrThrow("currentByte")),
                c.getInt(c.getColumnIndexOrThrow("totalByte")),
                c.getShort(c.getColumnIndexOrThrow("isSrt")) == 1,
                c.getString(c.getColumnIndexOrThrow("keyDownload")),
                c.getString(c.getColumnIndexOrThrow("srtKey")),
                c.getString(c.getColumnIndexOrThrow("fileName")),
                c.getString(c.getColumnIndexOrThrow("seasonTitle")),
                c.getInt(c.getColumnIndexOrThrow("priorityStatus"))
        );
        return item;
    }

    /**
     * Removes every row of download in one transaction and leaves the task table as it is.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("download", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * contentId is a TEXT column, and insert's int is stored there as text. Passing "42" therefore
     * deletes the rows inserted with contentId 42. Every matching row goes, and no match leaves
     * the table unchanged.
     */
    public void deleteByContentId(String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("download",
                    "contentId = ?",
                    new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteByTaskId(String taskId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("download",
                    "taskId = ?",
                    new String[]{taskId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public List<DownloadItem> getAll() {
        Cursor cursor = dbHelper.getReadableDatabase()
                .query("download", columns, null, null, null, null, null);

        List<DownloadItem> result = new ArrayList<>();
        // The query has no ORDER BY, so the list follows whatever order SQLite returns rows in.
        // Callers that need a sequence must sort, for example by _order.
        while (cursor.moveToNext()) {
            result.add(readDownload(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Each argument maps onto one column. _id is left out, so SQLite assigns the next row id. No
     * other column of the download table is unique, so CONFLICT_REPLACE does not fire here, and a
     * second call with the same contentId adds a second row.
     */
    public void insert(int contentId, String title, String url, String imageUrl, boolean isMovie,
                       String path, String srtPath, int order, int parentId,
                       String downloadDate, String seenDate, boolean seen,
                       int status, String taskId, int progress, int currentByte, int totalByte,
                       boolean isSrt, String keyDownload, String srtKey, String fileName,
                       String seasonTitle, int priorityStatus) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contentId", contentId);
        values.put("title", title);
        values.put("url", url);
        values.put("image_url", imageUrl);
        values.put("is_movie", isMovie ? 1 : 0);
        values.put("path", path);
        values.put("srt_path", srtPath);
        values.put("_order", order);
        values.put("parentId", parentId);
        values.put("downloadDate", downloadDate);
        values.put("seenDate", seenDate);
        values.put("seen", seen ? 1 : 0);
        values.put("status", status);
        values.put("taskId", taskId);
        values.put("progress", progress);
        values.put("currentByte", currentByte);
        values.put("totalByte", totalByte);
        values.put("isSrt", isSrt ? 1 : 0);
        values.put("keyDownload", keyDownload);
        values.put("srtKey", srtKey);
        values.put("fileName", fileName);
        values.put("seasonTitle", seasonTitle);
        values.put("priorityStatus", priorityStatus);

        db.beginTransaction();
        try {
            db.insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the given SQL with no bound arguments and maps each row through readDownload. The
     * statement must therefore select every column readDownload reads, as SELECT * FROM download
     * does. A narrower select throws IllegalArgumentException.
     */
    public List<DownloadItem> queryRaw(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        List<DownloadItem> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readDownload(cursor));
        }
        cursor.close();
        return result;
    }

    public void runRawQuery(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // A cursor runs its statement only when it is first moved.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Sets taskId on every row with the given contentId, matched as text as in deleteByContentId.
     * If no row matches, nothing changes.
     */
    public void updateTaskId(String contentId, String taskId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("taskId", taskId);

        db.beginTransaction();
        try {
            db.update("download", values, "contentId = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
