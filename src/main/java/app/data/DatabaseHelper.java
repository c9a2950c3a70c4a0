/*
 * Opens the player's SQLite database through one shared helper and creates its two tables, log and
 * stat, when the database is first made; callers take the helper from getInstance and the open
 * handle from getDatabase.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's database: the log lines and the proof-of-play records waiting to go to the CMS.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper instance;
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, "player.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared helper does not hold on to whichever
            // Activity or Service asked for it first.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Reopens when the cached handle has been closed, so callers always get an open handle.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, dt TEXT, cat TEXT, method TEXT,"
                + " event_type TEXT, alert_type TEXT, ref TEXT, message TEXT, processing INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fromdt TEXT, todt TEXT,"
                + " layoutid INTEGER, scheduleid INTEGER, mediaid TEXT, tag TEXT, engagements TEXT, processing INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
