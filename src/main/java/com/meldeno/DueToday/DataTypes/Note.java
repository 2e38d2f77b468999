/*
 * Holds one note row in the notes table: title, folder number, added date, a private flag and the
 * text. The static block builds FIELDS from the common columns followed by title, added, folder,
 * private and text. load and save use that order rather than the one in TABLEDEF. The added date
 * reads back cut to the minute, and getDuplicates finds non-deleted notes with the same title.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Database;

import java.util.ArrayList;
import java.util.Date;

public class Note extends DataStorage {
    public static final String TABLE = "notes";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FOLDER = "folder";
    public static final String KEY_ADDED = "added";
    public static final String KEY_PRIVATE = "private";
    public static final String KEY_TEXT = "text";

    public static final String TABLEDEF = COMMONDEF + ","
        +
        "`" + KEY_TITLE + "` string," +
        "`" + KEY_FOLDER + "` integer," +
        "`" + KEY_ADDED + "` integer," +
        "`" + KEY_PRIVATE + "` integer," +
        "`" + KEY_TEXT + "` string";

    private static final String[] _FIELDS = {
        KEY_TITLE,
        KEY_ADDED,
        KEY_FOLDER,
        KEY_PRIVATE,
        KEY_TEXT
    };

    /**
     * Eleven names: the six common columns, then the five note columns in _FIELDS order.
     */
    public static final String[] FIELDS = new String[COMMONFIELDS.length + _FIELDS.length];

    private String _title = new String();
    private int _folder = -1;
    /**
     * A new note takes its construction time as its added date.
     */
    private Date _added = new Date();
    private boolean _private = false;
    private String _text = new String();

    static {
        System.arraycopy(COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length);
        System.arraycopy(_FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length);
    }

    public Note() {
    }

    @Override
    public void copy(DataStorage ds) {
        // Only note fields are copied and this object's base fields stay; the source title and
        // text must not be null.
        Note n = (Note) ds;

        _title = new String(n._title);
        _folder = n._folder;
        _added = (n._added != null) ? new Date(n._added.getTime()) : null;
        _private = n._private;
        _text = new String(n._text);
    }

    public String getTitle() { return _title; }
    public void setTitle(String title) {
        _title = new String(title);
    }

    public int getFolder() { return _folder; }
    public void setFolder(int folder) { _folder = folder; }

    public Date getAdded() { return _added; }
    public void setAdded(Date date) {
        // Keeps its own Date copy, so later changes to the caller's Date do not reach the note.
        _added = (date != null) ? new Date(date.getTime()) :  null;
    }

    public boolean getPrivate() { return _private; }
    public void setPrivate(boolean p) { _private = p; }

    public String getText() { return _text; }
    public void setText(String text) {
        _text = new String(text);
    }

    @Override
    public void load(Cursor c) {
        super.load(c);
        _title = c.getString(MAP_FIELD_START);
        // getDate drops seconds and milliseconds and turns a stored 0 into null.
        _added = getDate(c, MAP_FIELD_START + 1);
        _folder = c.getInt(MAP_FIELD_START + 2);
        _private = getBoolean(c, MAP_FIELD_START + 3);
        _text = c.getString(MAP_FIELD_START + 4);
    }

    @Override
    public ContentValues save() {
        ContentValues values = super.save();
        values.put(KEY_TITLE, _title);
        putDate(values, KEY_ADDED, _added);
        values.put(KEY_FOLDER, _folder);
        values.put(KEY_PRIVATE, _private);
        values.put(KEY_TEXT, _text);
        return values;
    }

    public boolean equals(Note note) {
        // Exact, case-sensitive match on both title and text; both notes need non-null values.
        return ((_title.compareTo(note._title) == 0) && (_text.compareTo(note._text) == 0));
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
    public void onDBUpgrade(SQLiteDatabase db) {
        try {
            // Creates the table where it is missing; if it already exists the exception is
            // ignored.
            db.execSQL(String.format("create table notes (%s)", TABLEDEF));
        }
        catch(SQLiteException e) {
        }
        try {
            // A table just created above already has created from COMMONDEF, so this ALTER then
            // fails and is ignored.
            db.execSQL("ALTER TABLE `notes` ADD COLUMN `created` double default 0.0");
        }
        catch(SQLiteException e) {
        }
    }

    public ArrayList<DataStorage> getDuplicates(Database db) {
        ArrayList<DataStorage> items = new ArrayList<DataStorage>();
        ArrayList<Note> dupes = db.fetchNotes("(`title`=" + DatabaseUtils.sqlEscapeString(_title) + ") and (`deleted`=0)");
        items.addAll(dupes);
        return items;
    }
}
