/*
 * Holds one team member row in the people table: a name, an email, a send flag and an integer
 * format that defaults to SEND_EMAIL. load and save handle the common columns first, then name,
 * email, send and format in FIELDS order. Equality goes by exact name, while getDuplicates matches
 * names case-insensitively across the whole team list. getContactId looks the name up through
 * ContactPicker.
 */
package com.meldeno.DueToday.DataTypes;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.Database;

import java.util.ArrayList;

public class Person extends DataStorage {
    public static final String TABLE = "people";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_SEND = "send";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_MODIFIED = "modified";

    /**
     * Values used for _format; new people get SEND_EMAIL.
     */
    public static final int SEND_DUETODAY = 0;
    public static final int SEND_EMAIL = 1;

    public static final String TABLEDEF = COMMONDEF + ","
        +
        "`" + KEY_NAME + "` text not null," +
        "`" + KEY_EMAIL + "` text not null," +
        "`" + KEY_SEND + "` integer," +
        "`" + KEY_FORMAT + "` integer";

    private static final String[] _FIELDS = {
        KEY_NAME,
        KEY_EMAIL,
        KEY_SEND,
        KEY_FORMAT,
        KEY_MODIFIED
    };

    /**
     * The six common names followed by the five in _FIELDS.
     */
    public static final String[] FIELDS = new String[COMMONFIELDS.length + _FIELDS.length];

    private String _name = "";
    private String _email = "";
    private boolean _send = false;
    private int _format = SEND_EMAIL;

    static {
        System.arraycopy(COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length);
        System.arraycopy(_FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length);
    }

    public Person() {
    }

    @Override
    public void copy(DataStorage ds) {
        // Only person fields are copied and base fields stay; the source name and email must not
        // be null.
        Person p = (Person) ds;

        _name = new String(p._name);
        _email = new String(p._email);
        _send = p._send;
        _format = p._format;
    }

    @Override
    public void load(Cursor c) {
        super.load(c);
        _name = c.getString(MAP_FIELD_START);
        _email = c.getString(MAP_FIELD_START + 1);
        // Send is stored as an integer; any non-zero value reads as true.
        _send = getBoolean(c, MAP_FIELD_START + 2);
        _format = c.getInt(MAP_FIELD_START + 3);
    }

    @Override
    public ContentValues save() {
        ContentValues values = super.save();
        values.put(KEY_NAME, _name);
        values.put(KEY_EMAIL, _email);
        // Written as 1 or 0 so getBoolean can read it back.
        putBoolean(values, KEY_SEND, _send);
        values.put(KEY_FORMAT, _format);
        return values;
    }

    public String getName() { return _name; }
    public void setName(String name) {
        // Must not be null, since new String(name) would throw.
        _name = new String(name);
    }

    public String getEMail() { return _email; }
    public void setEMail(String email) {
        _email = new String(email);
    }

    public boolean getSend() { return _send; }
    public void setSend(boolean send) {
        _send = send;
    }

    public int getFormat() { return _format; }
    public void setFormat(int format) {
        _format = format;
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

    public long getContactId(Activity activity) {
        // An object with no row id yet returns 0 without a lookup; otherwise the contact is
        // searched by display name.
        if (_id == -1)
            return 0;
        ContactPicker cp = new ContactPicker(activity);
        return cp.getIdByDisplayName(_name);
    }

    public ArrayList<DataStorage> getDuplicates(Database db) {
        ArrayList<DataStorage> items = new ArrayList<DataStorage>();
        // Filters in Java rather than SQL, so "ann" and "Ann" count as duplicates here even though
        // equals treats them as different.
        ArrayList<Person> dupes = db.fetchTeam();
        for (Person p : dupes) {
            if (p.getName().compareToIgnoreCase(_name) == 0)
                items.add(p);
        }
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Person) {
            Person p = (Person) o;
            // Exact, case-sensitive name match.
            return _name.equals(p._name);
        }
        return false;
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase db) {
        // Adds the created column; if it already exists the exception is swallowed, so this can
        // run more than once.
        try {
            db.execSQL("ALTER TABLE `people` ADD COLUMN `created` double default 0.0");
        }
        catch (SQLiteException e) {
        }
    }
}
