// Stand-in for SQLCipher for Android's SQLiteOpenHelper: opens the app's database file with a
// password, creates or upgrades it as Android's helper does, and keeps it open until close().
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database == null) {
            File file = context.getDatabasePath(name);
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), password, null, SQLiteDatabase.OPEN_READWRITE);
            int oldVersion = db.getVersion();
            // The create or upgrade step and setVersion run outside any transaction here, unlike
            // SQLCipher's helper, which wraps them in one.
            if (oldVersion < version) {
                if (oldVersion == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, oldVersion, version);
                }
                db.setVersion(version);
            }
            database = db;
        }
        return database;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
