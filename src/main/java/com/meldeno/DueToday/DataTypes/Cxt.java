/*
 * Stores one named context row in the contexts table: a name, a latitude and longitude, a
 * free-form data string and an integer method code. The static block joins the common and context
 * column names into FIELDS. load reads a cursor by those positions, and save fills ContentValues
 * for the same columns. Ordering and equality both go by name only, and getDuplicates asks the
 * database for non-deleted rows with the same name.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Database;

import java.util.ArrayList;

public class Cxt extends DataStorage implements Comparable<Cxt> {
    public static final String TABLE = "contexts";
    public static final String KEY_NAME = "name";
    public static final String KEY_LATITUDE = "lattitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_DATA = "data";
    public static final String KEY_METHOD = "method";
    /**
     * Values for the method field; NONE matches both the field default and the column default of
     * 0.
     */
    public static final int NONE = 0;
    public static final int CURRENT = 1;
    public static final int SEARCH = 2;
    public static final int CONTACT = 3;
    public static final String TABLEDEF = COMMONDEF + ","
        +
        "`" + KEY_NAME + "` text not null, " +
        "`" + KEY_LATITUDE + "` double, " +
        "`" + KEY_LONGITUDE + "` double, " +
        "`" + KEY_DATA + "` string," +
        "`" + KEY_METHOD + "` integer not null default 0";

    private static String[] _FIELDS = {
        KEY_NAME,
        KEY_LATITUDE,
        KEY_LONGITUDE,
        KEY_DATA,
        KEY_METHOD
    };

    /**
     * Filled by the static block: the six common names first, then the five context names, eleven
     * in all.
     */
    public static String[] FIELDS = new String[COMMONFIELDS.length + _FIELDS.length];

    private String _name = "";
    private int _method = NONE;
    private String _data = "";
    private double _latitude = 0;
    private double _longitude = 0;

    static {
        System.arraycopy(COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length);
        System.arraycopy(_FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length);
    }

    public Cxt() {
    }

    @Override
    public void copy(DataStorage ds) {
        // Copies only the context fields, so the id, sync state and dates of this object stay as
        // they were; the argument must be a Cxt or the cast throws.
        Cxt c = (Cxt) ds;
        _name = new String(c._name);
        _method = c._method;
        _data = c._data != null ? new String(c._data) : null;
        _latitude = c._latitude;
        _longitude = c._longitude;
    }

    public String getName() { return _name; }
    /**
     * A null name becomes the empty string, so compareTo and equals get no null name through this
     * setter.
     */
    public void setName(String name) {
        if (name != null)
            _name = new String(name);
        else
            _name = "";
    }

    public String getData() { return _data; }
    /**
     * Unlike setName, data must not be null here, since new String(data) would throw.
     */
    public void setData(String data) { _data = new String(data); }

    public int getMethod() { return _method; }
    public void setMethod(int method) {
        _method = method;
    }

    public double getLatitude() { return _latitude; }
    public void setLatitude(double lat) { _latitude = lat; }

    public double getLongitude() { return _longitude; }
    public void setLongitude(double l) { _longitude = l; }

    @Override
    public void load(Cursor c) {
        super.load(c);
        // Positions follow FIELDS: the context columns begin at MAP_FIELD_START, so +1 is latitude
        // and +4 is method.
        _name = c.getString(MAP_FIELD_START);
        _latitude = c.getDouble(MAP_FIELD_START + 1);
        _longitude = c.getDouble(MAP_FIELD_START + 2);
        _data = c.getString(MAP_FIELD_START + 3);
        _method = c.getInt(MAP_FIELD_START + 4);
    }

    @Override
    public ContentValues save() {
        ContentValues values = super.save();
        values.put(KEY_NAME, _name);
        values.put(KEY_LATITUDE, _latitude);
        values.put(KEY_LONGITUDE, _longitude);
        values.put(KEY_DATA, _data);
        values.put(KEY_METHOD, _method);
        return values;
    }

    @Override
    public boolean isDirty() {
        return _dirty;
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
    public int compareTo(Cxt cxt) {
        // Case-sensitive ordering by name, so "a" sorts after "Z".
        return _name.compareTo(cxt._name);
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase db) {
        // Both columns share one try, so if adding data fails, method is not tried in that call;
        // an ALTER on a column that already exists fails and is ignored.
        try {
            db.execSQL("ALTER TABLE `contexts` ADD COLUMN `data` string");
            db.execSQL("ALTER TABLE `contexts` ADD COLUMN `method` integer not null default 0");
        }
        catch(SQLiteException e) {
        }
        try {
            db.execSQL("ALTER TABLE `contexts` ADD COLUMN `created` double default 0.0");
        } catch (SQLiteException e) {
        }
    }

    public ArrayList<DataStorage> getDuplicates(Database db) {
        ArrayList<DataStorage> items = new ArrayList<DataStorage>();
        // sqlEscapeString quotes the name, so a name such as O'Brien still forms one literal.
        ArrayList<Cxt> dupes = db.fetchContexts("(`name`=" + DatabaseUtils.sqlEscapeString(_name) + ") and (`deleted`=0)");
        items.addAll(dupes);
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Cxt) {
            Cxt c = (Cxt) o;
            return _name.equals(c._name);
        }
        return false;
    }
}
