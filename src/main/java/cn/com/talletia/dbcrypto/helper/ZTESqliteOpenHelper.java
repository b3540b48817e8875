/*
 * Provides a base SQLCipher open helper that also serves as an OrmLite connection source, plus
 * static utilities that convert a database file between keyed and unkeyed forms and change its
 * password. Each constructor funnels into one that records the context, name, version and
 * password, wraps the helper in an AndroidConnectionSource and can load table configs into the
 * DaoManager cache. The conversion methods export the database into a temporary file in the cache
 * directory, copy the user version across, then replace the target file with the temporary copy.
 * Password changes run decryption and then encryption in place on the same path.
 */
package cn.com.talletia.dbcrypto.helper;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.IOUtils;
import com.j256.ormlite.table.DatabaseTableConfigLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.commons.io.FileUtils;

/**
 * Subclasses must supply openDataBase and closeDatabase; schema hooks are empty here, so creating
 * and upgrading tables is left to subclasses that override them.
 */
public abstract class ZTESqliteOpenHelper extends SQLiteOpenHelper{
    private static final String TAG = ZTESqliteOpenHelper.class.getSimpleName();
    /**
     * Application context which we are associated with. Can be used by derived classes.
     */
    protected Context xContext;
    /**
     * These fields are static, so every helper instance shares them and the most recently
     * constructed one wins.
     */
    protected static String DATABASE_NAME = "";
    protected static int DATABASE_VERSION = 1;
    protected static String DEFAULT_DATABASE_PASSWORD = "";
    protected boolean cancelQueriesEnabled;
    /**
     * Starts true at construction and becomes false only at the end of close(); volatile so a read
     * from another thread sees that change.
     */
    private volatile boolean isOpen = true;
    /*db source for dao obj creation*/
    protected AndroidConnectionSource connectionSource = null;

    public ZTESqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion, String dbPassword) {
        super(context, databaseName, factory, databaseVersion);
        xContext = context;
        DEFAULT_DATABASE_PASSWORD = dbPassword;
        DATABASE_NAME = databaseName;
        DATABASE_VERSION = databaseVersion;
        // The connection source is built over this helper with the same password and is what DAOs
        // use to reach the database.
        connectionSource = new AndroidConnectionSource( this, dbPassword);
    }

    public ZTESqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion, int configFileId, String dbPassword) {
        // openFileId throws IllegalStateException if the resource stream is null, so this path
        // never reaches the loader with a null stream.
        this(context, databaseName, factory, databaseVersion, openFileId(context, configFileId), dbPassword);
    }

    public ZTESqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion, File configFile, String dbPassword) {
        // A null File gives a null stream, which makes the delegated constructor return before
        // loading any config.
        this(context, databaseName, factory, databaseVersion, openFile(configFile), dbPassword);
    }

    @SuppressWarnings("resource")
    public ZTESqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion, InputStream stream, String dbPassword) {
        super(context, databaseName, factory, databaseVersion);
        xContext = context;
        DEFAULT_DATABASE_PASSWORD = dbPassword;
        DATABASE_NAME = databaseName;
        DATABASE_VERSION = databaseVersion;
        connectionSource = new AndroidConnectionSource( this, dbPassword);
        // Load the table configs into the DaoManager cache so DAOs can be built from them later.
        if (stream == null) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream), 4096);
            // Once wrapped, the reader owns the stream, so clearing the local keeps the finally
            // block from closing it a second time; it stays non-null only if wrapping failed.
            stream = null;
            DaoManager.addCachedDatabaseConfigs(DatabaseTableConfigLoader.loadDatabaseConfigFromReader(reader));
        } catch (SQLException | java.sql.SQLException e) {
            // Both SQL exception types are rethrown unchecked, so a bad config file aborts
            // construction of the helper.
            throw new IllegalStateException("Could not load object config file", e);
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Left empty: opening a new database creates no tables unless a subclass overrides this.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the helper and its connection source and marks it as no longer open.
     */
    @Override
    public void close() {
        super.close();
        connectionSource.close();
        // Set after both closes, so if connectionSource.close() throws, isOpen() still reports
        // true.
        isOpen = false;
    }

    public boolean isOpen(){
        return isOpen;
    }

    public abstract void openDataBase();

    public abstract void closeDatabase(SQLiteDatabase mDatabase);

    /**
     * Resolves the name to the app's database path and delegates; any Throwable is logged and
     * reported as false.
     */
    public static boolean changeDBPassword(Context ctxt, String dbName, String oldPassword, String newPassword) {
        boolean result = false;
        try {
            Log.i(TAG, "SQLiteDatabase loadICULibs ... ");
            File originalFile = ctxt.getDatabasePath(dbName);
            result = changeDBPassword(ctxt, originalFile, oldPassword, newPassword);
        } catch (Throwable e) {
            Log.e(TAG, "changeDBPassword error", e);
        }
        return result;
    }

    /**
     * Rewrites the file at dbFile in place: it is first decrypted with oldPassword and, only if
     * that succeeds, re-encrypted with newPassword. The result is true only when both steps return
     * true, and encryption is never attempted after a failed decryption.
     */
    public static boolean changeDBPassword(Context ctxt, File dbFile, String oldPassword, String newPassword) {
        boolean result = false;
        try {
            Log.i(TAG, "SQLiteDatabase loadICULibs ... ");
            SQLiteDatabase.loadICULibs(ctxt);
            String strPath = dbFile.getAbsolutePath();
            boolean decFlag = decryptDB(ctxt, strPath, strPath, oldPassword);
            Log.i(TAG, "changeDBPassword decryptDB  decFlag: "+decFlag);
            if (decFlag) {
                boolean encFlag = encryptDB(ctxt, strPath, strPath, newPassword);
                Log.i(TAG, "changeDBPassword decryptDB  encFlag: "+encFlag);
                result = decFlag && encFlag;
            }
        } catch (Throwable e) {
            Log.e(TAG, "changeDBPassword error", e);
        }
        return result;
    }

    /**
     * Decrypts the named database in place, using the same path as source and target.
     */
    public static boolean decryptDB(Context context, String DBName, String originalPwd) {
        File originalFile = context.getDatabasePath(DBName);
        String strPath = originalFile.getAbsolutePath();
        return decryptDB(context, strPath, strPath, originalPwd);
    }

    /**
     * Returns false when the source file does not exist or any step throws. Source and target may
     * be the same path because the export goes to a separate temporary file, and the target is
     * replaced only after the export and version copy finish.
     */
    public static boolean decryptDB(Context ctxt, String srcDBFilePath, String targetDBFilePath, String srcPassword) {
        boolean result = false;
        File newFile = null;
        SQLiteDatabase db = null;
        try {
            Log.i(TAG, "SQLiteDatabase loadICULibs ... ");
            SQLiteDatabase.loadICULibs(ctxt);
            Log.i(TAG, "decryptDB start : "+srcDBFilePath);
            File originalFile = new File(srcDBFilePath);
            File targetFile = new File(targetDBFilePath);
            if(originalFile.exists()) {
                // The temporary file is created in the cache directory and is always deleted in
                // the finally block, whether the export worked or not.
                newFile = File.createTempFile("sqlcipherutils", "tmp", ctxt.getCacheDir());
                db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), srcPassword, null, SQLiteDatabase.OPEN_READWRITE);
                db.rawExecSQL(String.format("PRAGMA key = '%s'; ", escapeSqlLiteral(srcPassword)));
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS plaintext KEY '';", escapeSqlLiteral(newFile.getAbsolutePath())));
                // sqlcipher_export writes the schema and data of the main database into the
                // attached database.
                db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
                db.rawExecSQL("DETACH DATABASE plaintext;");

                // The user version is read here and written onto the exported copy, so the result
                // keeps the same version that onUpgrade logic compares against.
                int version = db.getVersion();
                db.close();

                db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();

                // The old target is deleted before the copy so the exported file fully replaces
                // it.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                FileUtils.copyFile(newFile, targetFile);
                Log.i(TAG, "decryptDB success srcDBFilePath: "+srcDBFilePath+" , targetDBFilePath: "+targetDBFilePath);
                result = true;

            }
        } catch (Throwable e) {
            Log.e(TAG, "decryptDB error", e);
        } finally {
            // Closes a connection left open by an exception partway through, for example between
            // the two opens.
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (newFile != null) {
                newFile.delete();
            }
        }
        return result;
    }

    public static boolean encryptDB(Context context, String DBName, String initPwd) {
        File originalFile = context.getDatabasePath(DBName);
        String strPath = originalFile.getAbsolutePath();
        return encryptDB(context, strPath, strPath, initPwd);
    }

    /**
     * Mirrors decryptDB in the other direction: the source is opened with an empty key and
     * exported into a temporary database keyed with targetPassword, which then replaces the target
     * file.
     */
    public static boolean encryptDB(Context ctxt, String srcDBFilePath, String targetDBFilePath, String targetPassword) {
        boolean result = false;
        File newFile = null;
        SQLiteDatabase db = null;
        try {
            Log.i(TAG, "SQLiteDatabase loadICULibs ... ");
            SQLiteDatabase.loadICULibs(ctxt);
            Log.i(TAG, "encryptDB start : "+srcDBFilePath);
            File originalFile = new File(srcDBFilePath);
            File targetFile = new File(targetDBFilePath);

            if (originalFile.exists()) {
                newFile = File.createTempFile("sqlcipherutils", "tmp", ctxt.getCacheDir());
                db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                // Both the temporary path and the password are escaped because each sits inside a
                // single-quoted SQL literal.
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", escapeSqlLiteral(newFile.getAbsolutePath()), escapeSqlLiteral(targetPassword)));
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("DETACH DATABASE encrypted;");

                int version = db.getVersion();
                db.close();

                // The copy must be reopened with targetPassword, since that is the key it was
                // attached with, before its version can be set.
                db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), targetPassword, null, SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();

                // As in decryptDB, the existing target is removed so the encrypted copy replaces
                // it.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                FileUtils.copyFile(newFile, targetFile);
                Log.i(TAG, "encryptDB success srcDBFilePath: "+srcDBFilePath+" , targetDBFilePath: "+targetDBFilePath);
                result = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "encryptDB error", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (newFile != null) {
                newFile.delete();
            }
        }
        return result;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // For example, the password it's becomes it''s, which SQL reads back as it's inside
        // quotes; a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Open the raw-resource file associated with our app that corresponds to the fileId.
     */
    private static InputStream openFileId(Context context, int fileId) {
        final InputStream stream = context.getResources().openRawResource(fileId);
        if (stream == null) {
            // Converts a missing resource into an unchecked error that names the requested id.
            throw new IllegalStateException("Could not find object config file with id " + fileId);
        }
        return stream;
    }

    /**
     * Open the configuration file that corresponds to the File.
     */
    private static InputStream openFile(File configFile) {
        try {
            // A missing file becomes an IllegalArgumentException, while a null File yields null so
            // that no config is loaded.
            return configFile == null ? null : new FileInputStream(configFile);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Could not open config file " + configFile, e);
        }
    }
}
