/*
 * Exercises a content provider from a Context: it logs every row of the tasks and tasks_lists
 * tables, then starts an edit activity for a task and sends an update for task 1. All work runs
 * inside the constructor, so creating the object performs the whole run.
 */
package com.meldeno.DueToday;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

public class DueTodayUnitTest
{
   private static final String LOG_ID = "DueToday.UnitTest";
   
   private static final String ID = "_id";
   private static final String NAME = "name";
   private static final String PRIORITY_COLOR = "importance_color";
   private static final String PRIORITY = "priority";
   private static final String SUBTASK_LEVEL = "subtask_level";
   private static final String PARENT_ID = "subtask_parent_id";
   private static final String LIST_ID = "list_id";
   private static final String DUE = "due_date_and_time";
   private static final Uri AUTHORITY = Uri.parse("content://com.meldeno.DueToday.tasklist");
   
   public DueTodayUnitTest(android.content.Context context)
   {
      ContentResolver resolver = context.getContentResolver();
      Uri uri;
      Cursor c;
      String s;
      
      uri = AUTHORITY.buildUpon().appendEncodedPath("tasks").build();
      c = resolver.query(uri, null, null, null, null);
      if (c != null)
      {
         c.moveToFirst();
         // moveToFirst on an empty cursor leaves it after the last row, so the loop body is
         // skipped.
         while (!c.isAfterLast())
         {
            // Columns are read by position, so this assumes the provider returns at least nine
            // columns in the order the labels name.
            s = String.format("ID=%d NAME=\"%s\" START=%d DUE=%d PRIORITY=%d LIST_ID=\"%s\" PARENT_ID=%d SUBTASK_LEVEL=%d, COLOR=%d",
               c.getInt(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4), c.getString(5), c.getInt(6), c.getInt(7), c.getInt(8));
            Log.d(LOG_ID, s);
            c.moveToNext();
         }
         
         c.close();
      }
      
      uri = AUTHORITY.buildUpon().appendEncodedPath("tasks_lists").build();
      c = resolver.query(uri, null, null, null, null);
      if (c != null)
      {
         c.moveToFirst();
         while (!c.isAfterLast())
         {
            s = String.format("ID=%d NAME=\"%s\"", c.getInt(0), c.getString(1));
            Log.d(LOG_ID, s);
            c.moveToNext();
         }
         
         c.close();
      }
      
      // beginTime is the current time in milliseconds since the epoch.
      Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.meldeno.DueToday/task"));
      intent.putExtra("beginTime", new Date().getTime());
      context.startActivity(intent);
      
      // Passes no values and no selection to the provider's update for the row with id 1.
      resolver.update(Uri.parse("content://com.meldeno.DueToday.tasklist/task/1"), null, null, null);
   }
}
