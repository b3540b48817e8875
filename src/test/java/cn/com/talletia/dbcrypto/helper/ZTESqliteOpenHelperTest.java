/*
 * Robolectric tests for ZTESqliteOpenHelper, driven through NotesHelper. Each file gets two notes
 * and is then checked three ways: by its raw leading bytes, by opening it directly with a
 * password, and by reading the rows back through a fresh helper. An encrypted file must not begin
 * with the plaintext SQLite header, and a wrong password must throw net.sqlcipher.SQLException.
 * The static changeDBPassword, decryptDB and encryptDB calls must return false on a wrong password
 * or a missing source, and leave the target and the cache directory unchanged.
 */
package cn.com.talletia.dbcrypto.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.talletia.dbcrypto.example.Note;
import cn.com.talletia.dbcrypto.example.NotesHelper;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.nio.file.Files;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZTESqliteOpenHelperTest {
    /**
     * The first 15 bytes of any unencrypted SQLite file; header reads exactly PLAIN.length() bytes
     * to compare with it.
     */
    private static final String PLAIN = "SQLite format 3";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A row class with no ORMLite annotations, described by plain_config.txt alone. */
    public static class Plain {
        int id;
        String text;
    }

    private String path(String name) {
        return context.getDatabasePath(name).getPath();
    }

    /**
     * Writes rows 1:a and 2:b at version 3 and closes the helper, returning the closed helper so a
     * caller can check isOpen.
     */
    private NotesHelper store(String name, String password) throws Exception {
        NotesHelper helper = new NotesHelper(context, name, 3, password);
        Dao<Note, Integer> notes = helper.dao(Note.class);
        notes.create(new Note("a"));
        notes.create(new Note("b"));
        helper.close();
        return helper;
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(path(name)).toPath());
    }

    private String header(String name) throws Exception {
        // A file shorter than 15 bytes makes this String constructor throw
        // IndexOutOfBoundsException instead of returning a short header.
        return new String(bytes(name), 0, PLAIN.length(), "US-ASCII");
    }

    private SQLiteDatabase open(String name, String password) {
        return SQLiteDatabase.openDatabase(path(name), password, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The version is read before a helper opens the file, since the helper would stamp a lost one. */
    private void assertNotes(String name, String password) throws Exception {
        SQLiteDatabase db = open(name, password);
        assertEquals(3, db.getVersion());
        db.close();
        NotesHelper helper = new NotesHelper(context, name, 3, password);
        assertEquals("[1:a, 2:b]", helper.dao(Note.class).queryForAll().toString());
        helper.close();
    }

    @Test
    public void daosStoreRowsInAnEncryptedFile() throws Exception {
        assertFalse(store("enc.db", "pw").isOpen());
        assertNotEquals(PLAIN, header("enc.db"));
        assertNotes("enc.db", "pw");
        // The wrong key fails inside open itself, because openDatabase reads sqlite_master right
        // after keying.
        assertThrows(SQLException.class, () -> open("enc.db", "other"));
    }

    @Test
    public void tableConfigsFromAFileBuildDaos() throws Exception {
        // The config is read from the test classpath and names the table plain_rows for Plain,
        // which has no annotations.
        File config = new File(getClass().getResource("/plain_config.txt").toURI());
        NotesHelper helper = new NotesHelper(context, "cfg.db", 3, config, "pw");
        Dao<Plain, Integer> dao = helper.dao(Plain.class);
        dao.create(new Plain());
        assertEquals("plain_rows", dao.getTableName());
        assertEquals(1, dao.countOf());
        helper.close();
        assertFalse(helper.isOpen());

        // A null config file is accepted, but a file that does not exist is rejected in the
        // constructor with IllegalArgumentException.
        helper = new NotesHelper(context, "none.db", 3, (File) null, "pw");
        helper.close();
        assertFalse(helper.isOpen());
        assertThrows(IllegalArgumentException.class,
                () -> new NotesHelper(context, "x.db", 3, new File(config.getParent(), "missing.txt"), "pw"));
    }

    @Test
    public void changeDBPasswordSwapsTheKeyOnlyForTheRightOldPassword() throws Exception {
        store("pw.db", "old");
        assertTrue(ZTESqliteOpenHelper.changeDBPassword(context, "pw.db", "old", "new"));
        // Once the key is changed, the old password no longer opens the file.
        assertThrows(SQLException.class, () -> open("pw.db", "old"));
        assertNotes("pw.db", "new");

        // A wrong old password returns false, and the file still opens with "new" and keeps both
        // rows.
        assertFalse(ZTESqliteOpenHelper.changeDBPassword(context, "pw.db", "wrong", "other"));
        assertNotes("pw.db", "new");
    }

    @Test
    public void decryptDBWritesAPlaintextCopyOrLeavesTheTarget() throws Exception {
        store("src.db", "pw");
        assertTrue(ZTESqliteOpenHelper.decryptDB(context, path("src.db"), path("plain.db"), "pw"));
        assertEquals(PLAIN, header("plain.db"));
        // The plaintext copy opens with the empty password and keeps version 3 and both rows.
        assertNotes("plain.db", "");

        byte[] before = bytes("plain.db");
        assertFalse(ZTESqliteOpenHelper.decryptDB(context, path("src.db"), path("plain.db"), "wrong"));
        assertFalse(ZTESqliteOpenHelper.decryptDB(context, path("missing.db"), path("plain.db"), "pw"));
        // Neither failure, a wrong password or a missing source, may touch the existing plaintext
        // copy byte for byte.
        assertArrayEquals(before, bytes("plain.db"));
        // No file may remain in the cache directory after these calls, including the failed ones.
        assertArrayEquals(new String[0], context.getCacheDir().list());
    }

    @Test
    public void encryptDBWritesACopyKeyedWithTheTargetPassword() throws Exception {
        // The source is written under the empty password, the same key the decrypted copy above
        // opens with.
        store("clear.db", "");
        assertTrue(ZTESqliteOpenHelper.encryptDB(context, path("clear.db"), path("locked.db"), "pw"));
        assertThrows(SQLException.class, () -> open("locked.db", ""));
        assertNotes("locked.db", "pw");
        assertFalse(ZTESqliteOpenHelper.encryptDB(context, path("missing.db"), path("locked2.db"), "pw"));
        assertArrayEquals(new String[0], context.getCacheDir().list());
    }
}
