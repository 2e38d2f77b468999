/*
 * Supplies task rows for home-screen widgets. query only builds data when the selection starts
 * with "Widget_": the remainder is a widget id used to read that widget's view, filter and
 * due-date preferences and to fetch its tasks through Widget.getTasks, and any other selection
 * returns null. Each task becomes a row of display values, mostly drawable resource ids with 0
 * meaning no icon, in the column order fixed by PROJECTION and the index constants. Insert, update
 * and delete change nothing.
 */
package com.meldeno.DueToday;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.meldeno.DueToday.Preferences.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TaskProvider extends ContentProvider {
    // Selection prefix for widget queries
    public static final String QUERY_WIDGET = "Widget_";
    
    /**
     * Each index is its column's position in PROJECTION and in the rows query adds, so a name and
     * its index must change together.
     */
    public static final String TASK_COMPLETE = "complete";
    public static final int TASK_COMPLETE_INDEX = 2;
    public static final String TASK_ID = "_id";
    public static final int TASK_ID_INDEX = 0;
    public static final String TASK_PRIORITY = "priority";
    public static final int TASK_PRIORITY_INDEX = 3;
    public static final String TASK_SUBJECT = "subject";
    public static final int TASK_SUBJECT_INDEX = 1;
    public static final String TASK_ACTIVITY = "Activity";
    public static final int TASK_ACTIVITY_INDEX = 4;
    public static final String TASK_STAR = "Star";
    public static final int TASK_STAR_INDEX = 6;
    public static final String TASK_SPACER = "Spacer";
    public static final int TASK_SPACER_INDEX = 5;
    public static final String TASK_DUE = "due";
    public static final int TASK_DUE_INDEX = 7;
    public static final String TASK_NOTES = "notes";
    public static final int TASK_NOTES_INDEX = 8;
    public static final String TASK_OVERDUE = "Overdue";
    public static final int TASK_OVERDUE_INDEX = 9;

    public static final Uri CONTENT_URI = Uri.parse("content://com.meldeno.DueToday.taskprovider");
    public static final String[] PROJECTION = new String[] { TASK_ID, TASK_SUBJECT, TASK_COMPLETE, TASK_PRIORITY, TASK_ACTIVITY, TASK_SPACER, TASK_STAR, TASK_DUE, TASK_NOTES, TASK_OVERDUE };

    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri,
            String[] projection, // Ignored, we always return the full set
            String selection, String[] selectionArgs, String sortOrder) {
        android.content.Context cxt = getContext();
        Database db = new Database(cxt); 
        ArrayList<Task> tasks = null;
        MatrixCursor result = null;
        boolean due=false,
                hidePriority=false;
        // Day and short month with a trailing space, used only for the due column.
        SimpleDateFormat df = new SimpleDateFormat("d MMM ");
        long today = DateTime.Today().decode().getTime();
        
        if (selection != null && selection.startsWith(QUERY_WIDGET)) {
            Preferences prefs = Preferences.getPreferences(cxt);
            
            // Get all view tasks from widget preferences
            int pos = selection.indexOf('_');
            String id = selection.substring(pos + 1,selection.length());
            // Defaults are view 2, no filter and due dates shown; hidePriority is one setting for
            // all widgets, not per id.
            int list = prefs.get("WidgetView" + id,2);
            String sFilter = prefs.get("WidgetFilter" + id,"");
            due = prefs.get("WidgetDue" + id,true);
            hidePriority = prefs.get("hidePriority",false);
            tasks = Widget.getTasks(db,list,sFilter,Integer.parseInt(id));
        }
        if (tasks != null) {
            // Build resultset
            result = new MatrixCursor(new String[] { TASK_ID, TASK_SUBJECT, TASK_COMPLETE, TASK_PRIORITY, TASK_ACTIVITY, TASK_SPACER, TASK_STAR, TASK_DUE, TASK_NOTES, TASK_OVERDUE });
            int size = tasks.size();
            for (int i=0; i<size; i++) {
                int pRes;
                Task task = tasks.get(i);

                // Priority 0 maps to low, 2 to high, 3 to top and any other value, 1 included, to
                // normal; hiding priority gives 0, no icon.
                if (!hidePriority)
                    switch (task.getPriority()) {
                        case 0:
                            pRes = R.drawable.launcher_pro_low;
                            break;
                        default:
                            pRes = R.drawable.launcher_pro_normal;
                            break;
                        case 2:
                            pRes = R.drawable.launcher_pro_high;
                            break;
                        case 3:
                            pRes = R.drawable.launcher_pro_top;
                            break;
                    }
                else
                    pRes = 0;
                // The activity column is a per-task URI string, the spacer marks subtasks, and the
                // due text is blank unless the widget shows dates and the task has one.
                result.addRow(new Object[] { task.getId(), task.getSubject(), task.getComplete(), pRes, "content://com.meldeno.DueToday/task/" + Integer.toString(task.getId()), task.getParent() == -1?0:R.drawable.spacer, task.getStar()?R.drawable.star:0, due && task.getDue()!=null?df.format(task.getDue()):"", task.getNotes().length() > 0?R.drawable.notes:0, task.isOverdue(db,today)?R.drawable.overdue:0 });
            }
        }
        // Closed only after the loop because isOverdue reads from the database.
        db.close();
        if (result != null) {
            // Registering the notification URI lets a change notified on CONTENT_URI prompt
            // holders of this cursor to requery.
            result.moveToFirst();
            result.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        }
        return result;
    }

    /**
     * Returns 0 rows changed; values and selection are ignored.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
    
    public Uri insert(Uri uri, ContentValues cv) {
        return null;
    }
    
    public String getType(Uri uri) {
        return null;
    }
}
