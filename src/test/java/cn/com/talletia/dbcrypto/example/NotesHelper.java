/*
 * Subclass of ZTESqliteOpenHelper used by the example and the tests. Both constructors pass no
 * cursor factory to the parent; one also passes an optional table-config file. dao builds an
 * ORMLite DAO on the inherited connectionSource and creates the type's table if it is absent.
 */
package cn.com.talletia.dbcrypto.example;

import android.content.Context;

import cn.com.talletia.dbcrypto.helper.ZTESqliteOpenHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/** An app's helper: one encrypted database, its DAOs built on the helper's connection source. */
public class NotesHelper extends ZTESqliteOpenHelper {
    public NotesHelper(Context context, String name, int version, String password) {
        super(context, name, null, version, password);
    }

    public NotesHelper(Context context, String name, int version, File configFile, String password) {
        super(context, name, null, version, configFile, password);
    }

    public <T> Dao<T, Integer> dao(Class<T> type) throws SQLException {
        Dao<T, Integer> dao = DaoManager.createDao(connectionSource, type);
        // createTableIfNotExists means a second call for the same class, or a reopened file, keeps
        // the rows already stored.
        TableUtils.createTableIfNotExists(connectionSource, type);
        return dao;
    }

    @Override
    public void openDataBase() {
        getWritableDatabase(DEFAULT_DATABASE_PASSWORD);
    }

    @Override
    public void closeDatabase(SQLiteDatabase mDatabase) {
        // Closes only the database passed in; the helper's own connection is released by close().
        mDatabase.close();
    }
}
