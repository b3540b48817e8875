/*
 * A row of the notes table for ORMLite, with a generated id and a text column; toString gives
 * "id:text", the form the tests compare against.
 */
package cn.com.talletia.dbcrypto.example;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notes")
public class Note {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String text;

    public Note() {
    }

    public Note(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
