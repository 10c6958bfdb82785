/*
 * Opens download_tasks.db through one shared SQLiteOpenHelper and defines its two tables, task and
 * download; DownloadDao reads and writes download. Any change of VERSION, up or down, drops both
 * tables and recreates them empty, so stored rows do not survive a schema change.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {


    /**
     * Raising or lowering this value wipes both tables the next time the database is opened,
     * through onUpgrade or onDowngrade.
     */
    private static final int VERSION = 9;
    private static final String DB_NAME = "download_tasks.db";
    private static DownloadDbHelper instance;

    private DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Keeps the application context rather than the one passed in. That way the static instance
     * does not hold a short-lived context such as an activity.
     */
    public static DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE task (_id INTEGER PRIMARY KEY,task_id VARCHAR(256), url TEXT, status INTEGER DEFAULT 0, progress INTEGER DEFAULT 0, speed INTEGER DEFAULT 0, current_byte INTEGER DEFAULT 0, total_byte INTEGER DEFAULT 0, file_name TEXT, saved_dir TEXT, headers TEXT, mime_type VARCHAR(128), resumable TINYINT DEFAULT 0, show_notification TINYINT DEFAULT 0, open_file_from_notification TINYINT DEFAULT 0, time_created INTEGER DEFAULT 0, time_updated INTEGER DEFAULT 0, priority INTEGER DEFAULT 0, force_pause INTEGER DEFAULT 0, user_pause INTEGER DEFAULT 0, content_id INTEGER DEFAULT 0, save_in_public_storage TINYINT DEFAULT 0)");
        final String QUERY_CREATE_TABLE_DOWNLOADS =
                "CREATE TABLE download (_id INTEGER PRIMARY KEY,taskId VARCHAR(256), title TEXT, seasonTitle TEXT, url TEXT, image_url TEXT, path TEXT, srt_path TEXT, downloadDate TEXT, keyDownload TEXT, srtKey TEXT, seenDate TEXT, fileName TEXT, contentId TEXT, _order INTEGER DEFAULT 0, parentId INTEGER DEFAULT 0, seen TINYINT DEFAULT 0, is_movie TINYINT DEFAULT 0, isSrt TINYINT DEFAULT 0, priorityStatus INTEGER DEFAULT 0, progress INTEGER DEFAULT 0, currentByte INTEGER DEFAULT 0, totalByte INTEGER DEFAULT 0, status INTEGER DEFAULT 0 )";

        // create table
        db.execSQL(QUERY_CREATE_TABLE_DOWNLOADS);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default. Routing it to onUpgrade makes an
        // older VERSION drop and recreate the tables instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS task");
        db.execSQL("DROP TABLE IF EXISTS download");
        onCreate(db);
    }
}
