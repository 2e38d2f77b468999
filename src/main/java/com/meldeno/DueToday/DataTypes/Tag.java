/*
 * Tag is a stored record holding only a name, mapped to the "tags" table through the DataStorage
 * scheme. Its own column follows the common ones, so load reads the name at cursor index 6.
 * Equality and ordering use the name alone, and duplicate lookup goes by name through Database.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Database;

import java.util.ArrayList;

public class Tag extends DataStorage implements Comparable<Tag> {
    // Data ========================================================
    public static final String TABLE = "tags";
    public static final String TABLEDEF = "`id` integer primary key autoincrement, " +
            "`syncid` integer, " +
            "`dirty` integer, " +
            "`modified` double, " +
            "`deleted` integer, " +
            "`created` double default 0.0," +
            "`name` text not null";

    // Column names
    public static final String KEY_NAME = "name";
    // ===============================================================
    private static final String[] _FIELDS = {KEY_NAME};
    public static String[] FIELDS = new String[COMMONFIELDS.length + _FIELDS.length];

    static {
        System.arraycopy(COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length);
        System.arraycopy(_FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length);
    }

    private String _name;

    public Tag() {
        _name = new String();
    }

    @Override
    public void copy(DataStorage ds) {
        // Copies only the name. The common fields are left unchanged.
        _name = new String(((Tag) ds)._name);
    }

    public void setName(String name) {
        _name = new String(name);
    }

    public String getName() {
        return _name;
    }

    @Override
    public void load(Cursor c) {
        super.load(c);
        _name = c.getString(6);
    }

    @Override
    public ContentValues save() {
        ContentValues values = super.save();
        values.put(KEY_NAME, _name);
        return values;
    }

    @Override
    public int compareTo(Tag tag) {
        // Case-sensitive ordering, so "Zeta" sorts before "alpha".
        return _name.compareTo(tag._name);
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String getTableDef() {
        return TABLEDEF;
    }

    @Override
    public String[] getFields() {
        return FIELDS;
    }

    @Override
    public ArrayList<DataStorage> getDuplicates(Database db) {
        ArrayList<DataStorage> items = new ArrayList<DataStorage>();

        // Returns at most one match, taken from fetchTagByName. That match may be this tag's own
        // row.
        Tag t = db.fetchTagByName(_name);

        if (t != null) items.add(t);

        return items;
    }

    public boolean equals(Object o1) {
        if (o1 instanceof Tag) {
            Tag t = (Tag) o1;
            return this._name.equals(t._name);
        }

        return false;
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase db) {
        // A SQLiteException, such as the column already existing, is ignored so the upgrade can
        // run more than once. Unlike Project, this does not call super.onDBUpgrade.
        try {
            db.execSQL("ALTER TABLE `tags` ADD COLUMN `created` double default 0.0");
        } catch (SQLiteException e) {}
    }
}
