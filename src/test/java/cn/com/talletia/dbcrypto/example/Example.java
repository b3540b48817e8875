/*
 * Runs the library end to end under Robolectric. It stores two notes through a helper keyed with
 * "secret" and closes it. It then changes the password, decrypts the file and encrypts it again
 * with "again", using static calls that take the file by name. Finally it reopens the file with
 * that last password and prints the rows.
 */
package cn.com.talletia.dbcrypto.example;

import android.content.Context;

import cn.com.talletia.dbcrypto.helper.ZTESqliteOpenHelper;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library in use under Robolectric: `mvn test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotesHelper helper = new NotesHelper(context, "notes.db", 2, "secret");
        Dao<Note, Integer> notes = helper.dao(Note.class);
        notes.create(new Note("buy milk"));
        notes.create(new Note("call home"));
        System.out.println("rows stored and read back: " + notes.queryForAll());
        // The helper is closed before the static calls, so its connection no longer holds the file
        // they rewrite.
        helper.close();

        System.out.println("password changed: "
                + ZTESqliteOpenHelper.changeDBPassword(context, "notes.db", "secret", "new secret"));
        System.out.println("decrypted: " + ZTESqliteOpenHelper.decryptDB(context, "notes.db", "new secret"));
        System.out.println("encrypted again: " + ZTESqliteOpenHelper.encryptDB(context, "notes.db", "again"));

        helper = new NotesHelper(context, "notes.db", 2, "again");
        System.out.println("rows under the last password: " + helper.dao(Note.class).queryForAll());
        helper.close();
    }
}
