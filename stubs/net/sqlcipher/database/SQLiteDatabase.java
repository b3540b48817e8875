// Stand-in for SQLCipher for Android's SQLiteDatabase: a database opened through the SQLite JDBC
// driver built over Debian's SQLCipher, keyed with the password.
package net.sqlcipher.database;

import android.content.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0;

    /**
     * Empty in this stub, unlike SQLCipher's CursorFactory, which declares newCursor.
     */
    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** The driver loads its own native library, so there is nothing to load here. */
    public static void loadICULibs(Context context) {
    }

    /** Opens the file keyed with the password; a wrong one fails at the first read, done here. */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        Connection connection = null;
        try {
            // Flags and factory are ignored. The driver's default mode creates a missing file,
            // whereas SQLCipher with OPEN_READWRITE alone does not.
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            SQLiteDatabase db = new SQLiteDatabase(connection);
            db.rawExecSQL("PRAGMA key = '" + password.replace("'", "''") + "'");
            db.query("SELECT count(*) FROM sqlite_master");
            return db;
        } catch (java.sql.SQLException | SQLException e) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.sql.SQLException ignored) {
            }
            throw new SQLException("Could not open database " + path, e);
        }
    }

    public void rawExecSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private int query(String sql) {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rs.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public int getVersion() {
        return query("PRAGMA user_version");
    }

    public void setVersion(int version) {
        rawExecSQL("PRAGMA user_version = " + version);
    }

    /** The JDBC connection under this database, for ORMLite's connection source. */
    public Connection getConnection() {
        return connection;
    }

    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
