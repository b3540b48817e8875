// Stand-in for ORMLite's Android connection source over SQLCipher: an ORMLite ConnectionSource
// whose one connection is the helper's writable database, opened with the password.
package com.j256.ormlite.android;

import com.j256.ormlite.jdbc.BaseJdbcConnectionSource;
import com.j256.ormlite.jdbc.JdbcDatabaseConnection;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteOpenHelper;

public class AndroidConnectionSource extends BaseJdbcConnectionSource {
    private final SQLiteOpenHelper helper;
    private final String password;

    public AndroidConnectionSource(SQLiteOpenHelper helper, String password) {
        this.helper = helper;
        this.password = password;
        url = "jdbc:sqlite:";
        try {
            initialize();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected DatabaseConnection makeConnection(Logger logger) {
        return new JdbcDatabaseConnection(helper.getWritableDatabase(password).getConnection());
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
