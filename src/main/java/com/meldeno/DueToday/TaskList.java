/*
 * Exposes tasks and their groupings as read-only cursors through a content provider, and marks a
 * task complete through update. query matches the URI: "tasks" builds a row for every task in the
 * database, unless the URI carries a fragment, in which case it opens the task editor and returns
 * no cursor, and "tasks_lists" returns contexts and tags as one list. Context ids are offset by
 * CONTEXT_FOLDER so they share one id space with tag ids, both in the list rows and in each task's
 * list_id column. Each helper opens its own Database and closes it before returning.
 */
package com.meldeno.DueToday;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class TaskList extends ContentProvider
{
    /**
     * Tag for the debug log written on each query.
     */
    private static final String LOG_ID = "DueToday.TaskList";

    private static final int URI_TASKS = 0;
    private static final int URI_LISTS = 1;
    /**
     * Added to context ids so a context and a tag with the same id stay distinct, e.g. context 3
     * becomes 100003 while tag 3 stays 3.
     */
    private static final int CONTEXT_FOLDER = 100000;

    public static final String AUTHORITY = "com.meldeno.DueToday.tasklist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * One colour per clamped priority 0 to 3, looked up by index in getTasks.
     */
    private static final int[] PRIORITY_COLORS = new int[]{0xFF5D00A4,0xFF2392FD,0xFF00FF00,0xFFED4401};

    /**
     * Any path other than the two below yields NO_MATCH, which makes query throw.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, "tasks", URI_TASKS);
        URI_MATCHER.addURI(AUTHORITY, "tasks_lists", URI_LISTS);
    }

    /**
     * Column order must match the row array built in getTasks.
     */
    private static final String[] TASK_FIELD_LIST = new String[] {"_id","name","start_date_and_time","due_date_and_time","priority","list_id","subtask_parent_id","subtask_level","importance_color"};
    private static final String[] LIST_FIELDS = new String[] {"_id","name"};

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        String fragment = uri.getFragment();

        Log.d(LOG_ID,"Query=" + uri);
        switch (URI_MATCHER.match(uri)) {
            case URI_TASKS:
                // A fragment opens the editor on .../task/<fragment> instead; the activity flag is
                // required when starting an activity from a non-activity context.
                if (fragment == null || fragment.length() == 0)
                    c = getTasks();
                else {
                    Intent viewTask = new Intent(getContext(),TaskEdit.class);
                    viewTask.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewTask.setData(Uri.withAppendedPath(CONTENT_URI, "task/" + fragment));
                    getContext().startActivity(viewTask);
                }
                break;
            case URI_LISTS:
                c = getLists();
                break;
            default:
                throw new IllegalStateException("Unrecognized URI: " + uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The last path segment must parse as an integer or this throws, e.g. .../tasks/42
        // completes task 42; values and selection are ignored.
        int id = Integer.parseInt(uri.getLastPathSegment());
        return completeTask(id);
    }

    /**
     * Broadcasts the update action with no extras so receivers can refresh their task views.
     */
    public static void notifyDatabaseModification(android.content.Context cxt) {
        Intent update = new Intent("com.meldeno.DueToday.ACTION_UPDATE_TASKS");
        cxt.sendBroadcast(update);
    }

    private Cursor getTasks() {
        MatrixCursor cr = new MatrixCursor(TASK_FIELD_LIST); // Create missing cursor for tasklist
        Database db = new Database(getContext());
        ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks(db);
        // Used as the due time of every task flagged for today.
        long today = DateTime.Today().decode().getTime();

        for (Task t: tasks) {
            String folder;

            // Builds a pipe-separated list_id, e.g. context 2 with tags 5 and 7 gives
            // "100002|5|7", and no context with tag 5 gives "5".
            if (t.getContext() != -1)
                folder = Integer.toString(CONTEXT_FOLDER + t.getContext());
            else
                folder = "";
            for (Integer tag: t.getTags())
                folder += (folder.length() > 0?"|":"") + tag.toString();

            // Clamps so the PRIORITY_COLORS index stays in range, e.g. 7 becomes 3 and -1 becomes
            // 0.
            int priority = t.getPriority();
            if (priority < 0)
                priority = 0;
            else if (priority > 3)
                priority = 3;

            long due;

            // The today flag overrides any stored due date; a task with neither gets 0.
            if (t.getToday())
                due = today;
            else if (t.getDue() != null)
                due = t.getDue().getTime();
            else
                due = 0;
            // Subtask level is 0 for top-level tasks (parent -1) and 1 for every child.
            cr.addRow(new Object[] {t.getId(),
                                    t.getSubject(),
                                    t.getStart()!=null?t.getStart().getTime():0,
                                    due,
                                    priority,
                                    folder,
                                    t.getParent(),
                                    t.getParent() == -1?0:1, // TODO...support additional level(s)
                                    PRIORITY_COLORS[priority]});
        }
        // Safe to close here because the rows already hold copied values.
        db.close();
        return cr;
    }

    private Cursor getLists() {
        MatrixCursor cr = new MatrixCursor(LIST_FIELDS); // Create missing cursor for taskslist
        android.content.Context cxt = getContext();
        Database db = new Database(cxt);
        ArrayList<Tag> tags = db.fetchTags();
        // Only contexts not marked deleted are listed, while every tag is.
        ArrayList<com.meldeno.DueToday.Context> contexts = db.fetchContexts("`deleted`=0");

        // Context rows come first, with the same offset ids used in task list_id values and a
        // localized label appended to the name.
        for (com.meldeno.DueToday.Context c: contexts)
            cr.addRow(new Object[] {c.getId() + CONTEXT_FOLDER,c.getName() + " (" + cxt.getString(R.string.Context) + ")"});
        for (Tag t: tags)
            cr.addRow(new Object[] {t.getId(),t.getName() + " (" + cxt.getString(R.string.Tag) + ")"});

        db.close();
        return cr;
    }

    /**
     * Returns the number of tasks changed: 1 after loading, completing and saving the task, 0 if
     * no task has that id.
     */
    private int completeTask(int id) {
        Database db = new Database(getContext());
        Task t = db.fetchTask(id);
        int result;

        if (t != null) {
            t.setComplete(true);
            db.saveTask(t);
            result = 1;
        }
        else
            result = 0;
        db.close();
        return result;
    }
}
