/*
 * Draws the app's home-screen task widgets from the Database. A redraw runs onUpdate or onReceive,
 * then updateWidget, then updateCommon, which sets the header, colours, counters and click intents
 * through setIntents. After that, updateTaskList fills the fixed rows from getTasks, but only when
 * the widget does not scroll. Scrolling widgets get their rows from TaskProvider: through
 * TaskWidget on OS code 11 and later, or through the scroll host that onScrollWidgetReady,
 * setProvider and setMap configure. Settings for each widget live in Preferences under a constant
 * prefix with the widget id appended. They are removed when the widget is deleted. getTasks sorts
 * through static Task fields while holding the Widget class lock.
 */
package com.meldeno.DueToday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.WidgetConfigure;
import com.meldeno.DueToday.Adapters.TaskAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.VoiceInput;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Providers.TaskProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Keeps no instance state. Every helper is static, so the provider callbacks only open a Database
 * and forward to them.
 */
public class Widget extends AppWidgetProvider {

	/**
	 * Runs the same refresh as the unthreaded branch of updateAllWidgets, but off the caller's
	 * thread. _context has to be assigned before start(), because run() reads it at once.
	 */
	private static class UpdateThread extends Thread {
		Context _context;
		
		@Override
		public void run() {
			
			// The thread opens its own Database and closes it once every class is drawn, so the
			// caller's connection is not used from this thread.
			Database db = new Database(_context);
			AppWidgetManager am = AppWidgetManager.getInstance(_context);
			
			// Each size class is a separate provider component with its own widget ids. All of
			// them share the drawing code below, except WidgetSmall, which has its own updateAll.
			updateWidgets(am, db, Widget.class);
			updateWidgets(am, db, MediumWidget.class);
			updateWidgets(am, db, LargeWidget.class);
			updateWidgets(am, db, LargestWidget.class);
			updateWidgets(am, db, SquareWidget.class);
			updateWidgets(am, db, LargestWidget5x1.class);
			updateWidgets(am, db, LargestWidget5x2.class);
			updateWidgets(am, db, LargestWidget5x3.class);
			updateWidgets(am, db, LargestWidget5x4.class);
			updateWidgets(am, db, LargestWidget5x5.class);
			WidgetSmall.updateAll(_context, am, db);
			
			db.close();
		}
	}
	
	/**
	 * Redraws every widget id the platform has registered for provider class clss. The Context
	 * comes from the Database, so a Database is needed even when no ids exist.
	 */
	private static void updateWidgets(AppWidgetManager am, Database db, Class<?> clss) {
		
		Context context = db.getDBContext();
		
		// getAppWidgetIds gives an empty array when no widget of this size is placed, and the loop
		// then does nothing.
		int ids[] = am.getAppWidgetIds(new ComponentName(context, clss));
		int size = ids.length;
		
		Preferences prefs = Preferences.getPreferences(context);
		
		// On OS code 11 and later, one TaskWidget is made and told about each id before that id is
		// drawn. Below 11 it stays null and is skipped.
		TaskWidget serv = null;
		
		if(DueTodayApp.getOSCode()>=11)
			serv = new TaskWidget();
		
		for(int i=0; i<size; i++) {
			if(serv!=null)
				serv.notify(am, ids[i]);
			
			// Scroll mode comes from the per-widget preference, or is forced on for OS code 11 and
			// later. For example, widget 42 reads the key "WidgetScroll42" with a default of
			// false.
			boolean scroll = prefs.get(PREFSCROLL + Integer.toString(ids[i]), false) || DueTodayApp.getOSCode()>=11;
			
			int viewId;
			
			// Below OS code 11, a square widget that scrolls gets widget_sq_scroll, other
			// scrolling widgets get widget_scroll, and non-scrolling ones get the base layout.
			if(DueTodayApp.getOSCode()<11) {
				if(clss==SquareWidget.class) {
					if(DueTodayApp.getOSCode()>=11)
						viewId = R.layout.widget;
					else
						viewId = scroll ? R.layout.widget_sq_scroll : R.layout.widget;
				} else if(!scroll)
					viewId = R.layout.widget;
				else
					viewId = scroll ? R.layout.widget_scroll : R.layout.widget;
			} else
				//Version 11 and later always use the base layout
				viewId = R.layout.widget;
			
			// updateWidget checks the square and scroll cases again by itself, so it may still
			// replace the viewId chosen here.
			updateWidget(am, ids[i], viewId, db);
			
			// A scrolling list reads its rows from TaskProvider. Notifying this widget's URI, of
			// the form w<id>/<id> (for widget 42, w42/42), makes the list query again instead of
			// being filled here.
			if(scroll) {
				Uri uri = TaskProvider.CONTENT_URI.buildUpon().appendEncodedPath("w" + Integer.toString(ids[i])).appendEncodedPath(Integer.toString(ids[i])).build();
				context.getContentResolver().notifyChange(uri, null);
			}
		}		
		
	}
	
	/**
	 * With threaded true, this returns at once and UpdateThread does the drawing. With false,
	 * every provider class is drawn on the caller's thread before it returns, so the database work
	 * is done there.
	 */
	public static void updateAllWidgets(Context context, boolean threaded) {
		
		if(threaded) {
			UpdateThread thread = new UpdateThread();
			thread._context = context;
			thread.start();
		} else {
			AppWidgetManager am = AppWidgetManager.getInstance(context);
			Database db = new Database(context);
			updateWidgets(am, db, Widget.class);
			updateWidgets(am, db, MediumWidget.class);
			updateWidgets(am, db, LargeWidget.class);
			updateWidgets(am, db, LargestWidget.class);
			updateWidgets(am, db, SquareWidget.class);
			updateWidgets(am, db, LargestWidget5x1.class);
			updateWidgets(am, db, LargestWidget5x2.class);
			updateWidgets(am, db, LargestWidget5x3.class);
			updateWidgets(am, db, LargestWidget5x4.class);
			updateWidgets(am, db, LargestWidget5x5.class);
			WidgetSmall.updateAll(context, am, db);
			
			db.close();
		}
	}
	
	/**
	 * Builds and pushes the RemoteViews for one widget id. view is only the suggested layout, and
	 * -1 means use the base layout. Square widgets and scrolling widgets override it below.
	 */
	public static void updateWidget(AppWidgetManager am, int widgetId, int view, Database db) {
		
	    Context context = db.getDBContext();
	    boolean square = false;
	    Preferences prefs = Preferences.getPreferences(context);
	    
        String sWid = Integer.toString(widgetId);
        boolean scroll = (prefs.get(PREFSCROLL + sWid, false) || DueTodayApp.getOSCode()>=11);
        
        // Square widgets are found by looking for widgetId among SquareWidget's registered ids,
        // since callers such as onUpdate pass the base layout whatever the size.
        int[] ids = am.getAppWidgetIds(new ComponentName(context, SquareWidget.class));
        int size = ids.length;
        for(int i=0; i<size; i++) {
        	if(ids[i] == widgetId) {
        		view = R.layout.widget;
        		square = true;
        		break;
        	}
        }
	    
	    // onReceive's update branch passes -1, which falls back to the base layout here.
	    if(view==-1)
	    	view = R.layout.widget;
	    
	    // Scroll mode overrides the choice. Square widgets get widget_sq_scroll; the others get
	    // widget_scroll below OS code 11 and the base layout from 11 on.
	    if(scroll) {
		    if(!square)
		    	view = (DueTodayApp.getOSCode()<11 ? R.layout.widget_scroll : R.layout.widget);
		    else
		    	view = R.layout.widget_sq_scroll;
	    }
	    
	    // From OS code 11 on, updateCommon always receives the base layout, whatever view ended up
	    // as.
	    RemoteViews rview = updateCommon(context, am, widgetId, DueTodayApp.getOSCode()>=11 ? R.layout.widget : view, db, prefs);
	    
	    // Only fixed-row widgets are filled here. Because scroll is forced true from OS code 11
	    // on, this step runs only on older systems.
	    if(!scroll)
	        updateTaskList(db, rview, widgetId, prefs);
	    
	    // TaskWidget.update works on the same RemoteViews that updateCommon returned, before the
	    // single updateAppWidget call pushes it.
	    if(DueTodayApp.getOSCode()>=11) {	    	
	    	TaskWidget v = new TaskWidget();
	    	v.update(context, rview, widgetId);
	    }
			
        // Tell the widget manager
        am.updateAppWidget(widgetId, rview);
	}
	
	/**
	 * Fills everything except the task rows: backgrounds, header or sidebar, buttons, list name,
	 * click intents and the two counter badges. It returns the RemoteViews for the caller to
	 * finish and push.
	 */
	private static RemoteViews updateCommon(Context context, AppWidgetManager am, int widgetId, int view, Database db, Preferences prefs) {
        String sWid = Integer.toString(widgetId);
        // Missing keys give the dark scheme, a drawn background, the default Today folder, no list
        // name and a visible header.
        int color = prefs.get(PREFCOLOR + sWid,  COLOR_BLACK);
        boolean noBk  = prefs.get(PREFBKGND + sWid, false);
        int pref = prefs.get(PREFKEY + sWid, DEFVIEW);
        boolean showName = prefs.get(PREFLISTNAME + sWid, false);
        boolean hideHeader = prefs.get(PREFHIDEHEADER + sWid, false);
		
        //Use the view given and fill in
        RemoteViews rview = new RemoteViews(context.getPackageName(), view);
        
        // When noBk is set, passing -1 as the resource clears both images, and the widget has no
        // drawn background.
        if(!noBk) {
        	rview.setImageViewResource(R.id.background, color==COLOR_BLACK ? R.color.widget_dark : R.color.widget_light);
        	rview.setImageViewResource(R.id.headerBk, color==COLOR_BLACK ? R.drawable.widget : R.drawable.whitewidget);
        } else {
        	rview.setImageViewResource(R.id.background, -1);
        	rview.setImageViewResource(R.id.headerBk, -1);
        }
        
        // Only one of header and sidebar is visible at a time. Hiding the header shows the
        // sidebar, which carries the second set of add2, mic2 and configure2 buttons set below.
        if(!hideHeader) {
        	rview.setViewVisibility(R.id.header, View.VISIBLE);
        	rview.setViewVisibility(R.id.sidebar, View.GONE);
        } else {
        	rview.setViewVisibility(R.id.header, View.GONE);
        	rview.setViewVisibility(R.id.sidebar, View.VISIBLE);
        }
        
        rview.setImageViewResource(R.id.icon, R.drawable.alltasks);
        rview.setImageViewResource(R.id.mic, (color==COLOR_BLACK ? R.drawable.voice_dark : R.drawable.voice_light));
        rview.setImageViewResource(R.id.add, (color==COLOR_BLACK ? R.drawable.new_item : R.drawable.new_item_light));
        rview.setImageViewResource(R.id.configure, android.R.drawable.ic_menu_preferences);
        
        rview.setImageViewResource(R.id.add2, (color==COLOR_BLACK ? R.drawable.new_item : R.drawable.new_item_light));
        rview.setImageViewResource(R.id.mic2, (color==COLOR_BLACK ? R.drawable.voice_dark : R.drawable.voice_light));
        rview.setImageViewResource(R.id.configure2, android.R.drawable.ic_menu_preferences);
        
        //Only show mic button if supported
        rview.setViewVisibility(R.id.mic, VoiceInput.supportsVoice(context) ? View.VISIBLE : View.GONE);
        rview.setViewVisibility(R.id.mic2, VoiceInput.supportsVoice(context) ? View.VISIBLE : View.GONE);
        
        // pref is a list code. A code below VIEWS.length is a folder index. Otherwise the ranges
        // are tested from the top down: 4000000 and up is a person, 3000000 a tag, CONTEXT a
        // context and PROJECT a project, and the base is subtracted to get the record id. For
        // example, 2000005 shows context 5. Codes from VIEWS.length up to 999999 match no branch.
        if(showName) {
        	if(pref<VIEWS.length)
        		rview.setTextViewText(R.id.listName, context.getString(VIEWS[pref]));
        	else if(pref>=4000000) {
        		// A record that no longer exists comes back as null and is shown as an empty name.
        		Person p = db.fetchPerson(pref - 4000000);
        		rview.setTextViewText(R.id.listName, p!=null ? p.getName() : "");
        	} else if(pref>=3000000) {
        		Tag t = db.fetchTag(pref - 3000000);
        		rview.setTextViewText(R.id.listName, t!=null ? t.getName() : "");
        	} else if(pref>=CONTEXT) {
        		Cxt c = db.fetchContext(pref - CONTEXT);
        		if(c!=null)
        			rview.setTextViewText(R.id.listName, c.getName());
        		else
        			rview.setTextViewText(R.id.listName, "");
        	} else if(pref>=PROJECT) {
        		Project p = db.fetchProject(pref - PROJECT);
        		if(p!=null)
        			rview.setTextViewText(R.id.listName, p.getName());
        		else
        			rview.setTextViewText(R.id.listName, "");
        	}
        	// The black scheme uses the platform's primary_text_dark colour, and any other scheme
        	// uses primary_text_light.
        	rview.setTextColor(R.id.listName, context.getResources().getColor(color==COLOR_BLACK ? android.R.color.primary_text_dark : android.R.color.primary_text_light));
        } else
        	rview.setTextViewText(R.id.listName, "");
        
        setIntents(context, rview, widgetId);
                
        // getTodayGoodCount fills the list. Only its size is shown, and the badge is hidden when
        // the size is zero.
        ArrayList<Integer> goodToday = new ArrayList<Integer>();
        db.getTodayGoodCount(goodToday);
        rview.setTextViewText(R.id.count, Integer.toString(goodToday.size()));
        rview.setViewVisibility(R.id.count, (goodToday.size()>0 ? View.VISIBLE : View.GONE));
        
        ArrayList<Task> overdue = new ArrayList<Task>();
        // The overdue badge shows the count returned for argument 3 and is hidden when that count
        // is zero.
        int count = db.getOverdueCount(3);
        rview.setTextViewText(R.id.overdue, Integer.toString(count));
        rview.setViewVisibility(R.id.overdue, count>0 ? View.VISIBLE : View.GONE);
        
        return rview;
	}
	
	/**
	 * Values stored under PREFCOLOR. Any value other than COLOR_BLACK is drawn with the light
	 * scheme.
	 */
	public static final int COLOR_BLACK = 0;
	public static final int COLOR_WHITE = 1;
	
	/**
	 * Priority colours read from Preferences. updateTaskList reloads this array for each filled
	 * row, so it always reflects the current settings.
	 */
	static private int[] _priorities = null;
	
	/**
	 * Fills one row per entry in _subjectIds, 19 in all, from getTasks. Rows past the task count
	 * are blanked. Every row-id array is indexed by the same row number i.
	 */
	static private void updateTaskList(Database db, RemoteViews rview, int widgetId, Preferences prefs) {
		
		//Find out how many items to show
		int subjectCount = _subjectIds.length;
		
	    String sWid = Integer.toString(widgetId);
	    
	    // Day and short month with a trailing space, for example "5 Mar ".
	    SimpleDateFormat formatDue = new SimpleDateFormat("d MMM ");
	    
		// Start of today. A due time earlier than this counts as overdue.
		Date today = DateTime.Today().decode();
		
		// Image fallback for OS code below 8, indexed by priority 0 to 3.
		int[] prioImages = { R.drawable.launcher_pro_low, R.drawable.launcher_pro_normal, R.drawable.launcher_pro_high, R.drawable.launcher_pro_top };
		
		String filter = prefs.get(PREFFILTER+sWid, "");
		boolean dueDate = prefs.get(PREFDUE+sWid, true);
		// hidePriority is an app-wide key, not one kept per widget.
		boolean hidePriority = prefs.get("hidePriority", false);
		int folder = prefs.get(PREFKEY+sWid, DEFVIEW);
		int color = prefs.get(PREFCOLOR + sWid, COLOR_BLACK);
		boolean showProjects = prefs.get(PREFSHOWPROJ+sWid, false);
	    		
		ArrayList<Task> tasks = getTasks(db, folder, filter, widgetId);
		
		int count = tasks.size();
        for(int i=0; i<subjectCount; i++) {
		
			if(i<count) {
				Task task = tasks.get(i);
				
				rview.setTextViewText(_subjectIds[i], task.getSubject());
				rview.setTextColor(_subjectIds[i], (color==COLOR_BLACK ? 0xffffffff : 0xff000000));
				rview.setFloat(_subjectIds[i], "setTextSize", getFontSize(db.getDBContext(), prefs, widgetId, PREFFONTSUB));
				
		        _priorities = new int[PrefValues.Color.PRIORITY.length];
		        for(int j=0; j<_priorities.length; j++)
		        	_priorities[j] = prefs.get(PrefValues.Color.PRIORITY[j], PrefValues.Color.DEF_PRIORITY[j]);
		        
				// From OS code 8 on, the priority cell is tinted through setBackgroundColor with
				// the colour for that priority. Earlier systems show one of the prioImages. When
				// hidePriority is set, or the priority is below 0 or has no colour entry, the
				// image is cleared instead.
				if(DueTodayApp.getOSCode()>=8) {
					if(hidePriority || task.getPriority()<0 || task.getPriority()>=_priorities.length)
						rview.setImageViewResource(_priorityIds[i], 0);
					else {
						rview.setInt(_priorityIds[i], "setBackgroundColor", _priorities[task.getPriority()]);
					}
				} else {
					
					if(hidePriority || task.getPriority()<0 || task.getPriority()>=_priorities.length)
						rview.setImageViewResource(_priorityIds[i], 0);
					else {
						rview.setImageViewResource(_priorityIds[i], prioImages[task.getPriority()]);
					}					
				}
						
				// A subtask gets the spacer when it directly follows its parent's group. The loop
				// walks back over rows with the same parent, and the first row with a different
				// parent must be the parent itself. Example: rows A (id 7), B (parent 7), C
				// (parent 7). For C, the walk passes B and stops at A, whose id is 7, so C gets
				// the spacer.
				rview.setImageViewResource(_subtaskIds[i], 0);
				if(task.getParent()!=-1) {
					for(int j=i-1; j>=0; j--) {
						if(tasks.get(j).getParent()!=task.getParent()) {
							if(tasks.get(j).getId()==task.getParent())
								rview.setImageViewResource(_subtaskIds[i], R.drawable.spacer);
							break;
						}
					}
				}
					
				rview.setImageViewResource(_starIds[i], task.getStar() ? R.drawable.star : 0);
				// A due date that is past is shown in red, and any other due date in a fixed
				// blue-grey.
				if(dueDate) {
					if (task.getDue()!=null) {
						rview.setTextViewText(_dueIds[i], formatDue.format(task.getDue()));
						if(task.getDue().getTime() < today.getTime())
							rview.setTextColor(_dueIds[i], Color.RED);
						else
							rview.setTextColor(_dueIds[i], Color.argb(0xff, 0x7e, 0x92, 0xad));
					} else						
						rview.setTextViewText(_dueIds[i], "");
				} else
					rview.setTextViewText(_dueIds[i], "");
				
				// Font sizes come from separate per-widget keys for subject, date and project,
				// each converted by getFontSize.
				rview.setFloat(_dueIds[i], "setTextSize", getFontSize(db.getDBContext(), prefs, widgetId, PREFFONTDATE));
				
				// The project name is looked up for each row. An unknown project id gives null and
				// an empty label.
				if(showProjects) {
					Project pr = db.fetchProject(task.getProject());
					if(pr!=null)
						rview.setTextViewText(_projIds[i], pr.getName());
					else
						rview.setTextViewText(_projIds[i], "");
				} else
					rview.setTextViewText(_projIds[i], "");
				
				rview.setFloat(_projIds[i], "setTextSize", getFontSize(db.getDBContext(), prefs, widgetId, PREFFONTPROJ));
				
				// When due dates are hidden, an overdue task is flagged by turning its subject red
				// instead.
				if(task.getDue()!=null && task.getDue().getTime() < today.getTime() && !dueDate)
					rview.setTextColor(_subjectIds[i], Color.RED);
	
				// getNotes is expected to be non-null. An empty string means no note icon.
				if(task.getNotes().length()>0)
					rview.setImageViewResource(_noteIds[i], R.drawable.notes);
				else
					rview.setImageViewResource(_noteIds[i], 0);
				
			} else {
				// Rows beyond the task count are set empty, so no text or icons show there.
				rview.setTextViewText(_subjectIds[i], "");
				rview.setImageViewResource(_priorityIds[i], 0);
				rview.setImageViewResource(_subtaskIds[i], 0);
				rview.setImageViewResource(_starIds[i], 0);
				rview.setTextViewText(_dueIds[i], "");
				rview.setImageViewResource(_noteIds[i], 0);
			}
        }
	}
	
	/**
	 * View ids for each row slot. Index i in every one of these row arrays addresses the same row,
	 * so all of them hold 19 entries in the same order.
	 */
	private static final int[] _subjectIds = {
			R.id.subject1,
			R.id.subject2,
			R.id.subject3,
			R.id.subject4,
			R.id.subject5,
			R.id.subject6,
			R.id.subject7,
			R.id.subject8,
			R.id.subject9,
			R.id.subject10,
			R.id.subject11,
			R.id.subject12,
			R.id.subject13,
			R.id.subject14,
			R.id.subject15,
			R.id.subject16,
			R.id.subject17,
			R.id.subject18,
			R.id.subject19
	};
	
	private static final int[] _priorityIds = {
		R.id.priority1,
		R.id.priority2,
		R.id.priority3,
		R.id.priority4,
		R.id.priority5,
		R.id.priority6,
		R.id.priority7,
		R.id.priority8,
		R.id.priority9,
		R.id.priority10,
		R.id.priority11,
		R.id.priority12,
		R.id.priority13,
		R.id.priority14,
		R.id.priority15,
		R.id.priority16,
		R.id.priority17,
		R.id.priority18,
		R.id.priority19
	};
	
	private static final int[] _subtaskIds = {
		R.id.subtask1,
		R.id.subtask2,
		R.id.subtask3,
		R.id.subtask4,
		R.id.subtask5,
		R.id.subtask6,
		R.id.subtask7,
		R.id.subtask8,
		R.id.subtask9,
		R.id.subtask10,
		R.id.subtask11,
		R.id.subtask12,
		R.id.subtask13,
		R.id.subtask14,
		R.id.subtask15,
		R.id.subtask16,
		R.id.subtask17,
		R.id.subtask18,
		R.id.subtask19
	};
	
	private static final int[] _starIds = {
		R.id.star1,
		R.id.star2,
		R.id.star3,
		R.id.star4,
		R.id.star5,
		R.id.star6,
		R.id.star7,
		R.id.star8,
		R.id.star9,
		R.id.star10,
		R.id.star11,
		R.id.star12,
		R.id.star13,
		R.id.star14,
		R.id.star15,
		R.id.star16,
		R.id.star17,
		R.id.star18,
		R.id.star19
	};
	
	private static final int[] _dueIds = {
		R.id.due1,
		R.id.due2,
		R.id.due3,
		R.id.due4,
		R.id.due5,
		R.id.due6,
		R.id.due7,
		R.id.due8,
		R.id.due9,
		R.id.due10,
		R.id.due11,
		R.id.due12,
		R.id.due13,
		R.id.due14,
		R.id.due15,
		R.id.due16,
		R.id.due17,
		R.id.due18,
		R.id.due19
	};
	
	private static final int[] _noteIds = {
		R.id.note1,
		R.id.note2,
		R.id.note3,
		R.id.note4,
		R.id.note5,
		R.id.note6,
		R.id.note7,
		R.id.note8,
		R.id.note9,
		R.id.note10,
		R.id.note11,
		R.id.note12,
		R.id.note13,
		R.id.note14,
		R.id.note15,
		R.id.note16,
		R.id.note17,
		R.id.note18,
		R.id.note19
	};
	
	private static final int[] _projIds = {
		R.id.project1,
		R.id.project2,
		R.id.project3,
		R.id.project4,
		R.id.project5,
		R.id.project6,
		R.id.project7,
		R.id.project8,
		R.id.project9,
		R.id.project10,
		R.id.project11,
		R.id.project12,
		R.id.project13,
		R.id.project14,
		R.id.project15,
		R.id.project16,
		R.id.project17,
		R.id.project18,
		R.id.project19
	};
	
	/**
	 * Attaches the click actions: open the app at the widget's list, add a task, configure, and
	 * add by voice. Each action string ends with the widget id. Without it, PendingIntents for
	 * different widgets would compare equal, and FLAG_UPDATE_CURRENT would overwrite one widget's
	 * extras with another's.
	 */
	private static void setIntents(Context context, RemoteViews rview, int widgetId) {
		
        Preferences prefs = Preferences.getPreferences(context);
        String sWid = Integer.toString(widgetId);
        int pref = prefs.get(PREFKEY+sWid, DEFVIEW);
        boolean openView = prefs.get(PREFOPVIEW+sWid, true);
        
        //Set background intent
		Intent openIntent = new Intent(context, DueToday.class);
        openIntent.setAction("ViewWidgetList" + sWid);
		openIntent.putExtra("WidgetId", widgetId);
		// When PREFOPVIEW is off, -1 is sent in place of the list code.
		openIntent.putExtra("View", openView ? pref : -1);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rview.setOnClickPendingIntent(R.id.widgetTop, pendingIntent);
        
		
		//Set add item intent
		Intent addIntent = new Intent(context, TaskEdit.class);
		addIntent.setAction(ADD + Integer.toString(widgetId));
		addIntent.putExtra("id", -1);
		// FromWidget carries the same list code that setDefaults interprets.
		addIntent.putExtra("FromWidget", pref);
		
		pendingIntent = PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rview.setOnClickPendingIntent(R.id.add, pendingIntent);
		rview.setOnClickPendingIntent(R.id.add2, pendingIntent);
		
		//Set configure intent
		Intent configIntent = new Intent(context, WidgetConfigure.class);
		configIntent.setAction(CONFIGURE + Integer.toString(widgetId));
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		// Flags 0 return any existing PendingIntent for this action unchanged. Its only extra is
		// the widget id, which is already part of the action.
		pendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
		rview.setOnClickPendingIntent(R.id.configure, pendingIntent);
		rview.setOnClickPendingIntent(R.id.configure2, pendingIntent);
		
		//Set add item by voice intent
		Intent voiceIntent = new Intent(context, TaskEdit.class);
		voiceIntent.setAction(VOICE + Integer.toString(widgetId));
		voiceIntent.putExtra("id", -1);
		voiceIntent.putExtra("FromWidget", pref);
		// FromVoice marks the voice variant. Its own action prefix keeps it separate from the
		// plain add PendingIntent.
		voiceIntent.putExtra("FromVoice", 1);
		
		pendingIntent = PendingIntent.getActivity(context, 0, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rview.setOnClickPendingIntent(R.id.mic, pendingIntent);
		rview.setOnClickPendingIntent(R.id.mic2, pendingIntent);
	}
	
	/**
	 * List codes are a base plus a record id. 1000000 to 1999999 are projects, 2000000 to 2999999
	 * contexts, 3000000 to 3999999 tags, and 4000000 and up people.
	 */
	public static final int PROJECT = 1000000;
	public static final int CONTEXT = 2000000;
	
	/**
	 * Prefixes for per-widget preferences. The widget id is appended in decimal, for example
	 * "WidgetView12".
	 */
	public static final String PREFKEY = "WidgetView";
	public static final String PREFFILTER = "WidgetFilter";
	public static final String PREFSCROLL = "WidgetScroll";
	public static final String PREFSORT = "WidgetSort";
	public static final String PREFCOLOR = "WidgetColor";
	public static final String PREFDUE = "WidgetDue";
	public static final String PREFOPVIEW = "WidgetOpenView";
	public static final String PREFBKGND = "WidgetBackground";
	public static final String PREFLISTNAME = "WidgetShowName";
	public static final String PREFHIDEHEADER = "WidgetHideHeader";
	public static final String PREFSHOWPROJ = "WidgetShowProjects";
	public static final String PREFFONTSUB = "WidgetSubjectFont";
	public static final String PREFFONTDATE = "WidgetDateFont";
	public static final String PREFFONTPROJ = "WidgetProjectFont";
	
	public static final String PREFOLDSTYLE = "WidgetOldStyle";
	
	/**
	 * Prefixes for intent actions in setIntents, each followed by the widget id.
	 */
	public static final String ADD = "Add";
	public static final String CONFIGURE = "Configure";
	public static final String VOICE = "Voice";
	
	
	//Default to today folder
	public static final int DEFVIEW = 2;
	
	/**
	 * Folder codes, which are also the indexes into VIEWS.
	 */
	public static final int FOLDERALL = 0;
	public static final int FOLDERINBOX = 1;
	public static final int FOLDERTODAY = 2;
	public static final int FOLDERNEXT = 3;
	public static final int FOLDERFUTURE = 4;
	public static final int FOLDERSTARRED = 5;
	public static final int FOLDERHOTLIST = 6;

	/**
	 * String ids indexed by folder code. updateCommon treats any code below this array's length as
	 * a folder.
	 */
	public static final int[] VIEWS = {
		R.string.FolderAll,
		R.string.FolderInbox,
		R.string.FolderToday,
		R.string.FolderNext,
		R.string.FolderFuture,
		R.string.FolderStarred,
		R.string.Hotlist
	};
	
	//Preferences removed when the widget is deleted from the device
	private static final String[] TOREMOVE = {
        PREFKEY,
        PREFFILTER,
        PREFSCROLL,
        PREFSORT,
        PREFCOLOR,
        PREFDUE,
        PREFOPVIEW,
        PREFBKGND,
        PREFLISTNAME,
        PREFHIDEHEADER,
        PREFSHOWPROJ,
        PREFFONTSUB,
        PREFFONTDATE,
        PREFFONTPROJ
    };
	
	//When user opens activity
    public static final String OPENACTION = "com.meldeno.DueToday.OPENTASK";
    public static final String OPENACTIVITY = "com.meldeno.DueToday.TaskActivity";
    public static final String COMPLETETASK = "com.meldeno.DueToday.CompleteTask";
    
	/**
	 * Redraws the ids the platform passes, sharing one Database that is closed afterwards.
	 * R.layout.widget is only the starting layout; updateWidget replaces it for square or
	 * scrolling widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    
		//When we get multiple or any update the widgets
		int size = appWidgetIds.length;
		
		Database db = new Database(context);
		
		for(int i=0; i<size; i++) {
			updateWidget(appWidgetManager, appWidgetIds[i], R.layout.widget, db);
		}
		
		db.close();
	}
	
	/**
	 * Builds the task list for a list code in four steps: pick the base list, add subtasks, drop
	 * future tasks, then apply the optional filter. The result is sorted by this widget's three
	 * sort keys. An empty filterStr means no filter.
	 */
	public static ArrayList<Task> getTasks(Database db, int view, String filterStr, int widgetId) {
		
		//Find out what list to retrieve from the database
		Context context = db.getDBContext();
		Preferences prefs = Preferences.getPreferences(context);
		
		ArrayList<Task> ifilteredTasks = new ArrayList<Task>();
		ArrayList<Task> tasks = null;
		
		boolean sortFloatTop = prefs.get("sortFloatingTop",  false);
		
		Filter filter = null;
		
		if(filterStr.length()>0) {
			
			// The Filter is parsed from its stored string only when one is set.
			filter = new Filter(0);
			filter.fromString(context, filterStr);
		}
		
		switch(view) {
			case FOLDERALL:
				tasks = TaskAdapter.retrieveAllTasks(db);
				break;
				
			case FOLDERINBOX:
				tasks = TaskAdapter.retrieveInboxTasks(db);
				break;
				
			case FOLDERNEXT:
				tasks = TaskAdapter.retrieveNextTasks(db, sortFloatTop);
				break;
					
			case FOLDERFUTURE:
				tasks = TaskAdapter.retrieveFutureTasks(db);
				break; 
			
			case FOLDERSTARRED:
				tasks = TaskAdapter.retrieveStarred(db);
				break;
				
			case FOLDERHOTLIST:
				tasks = TaskAdapter.retrieveHotlist(prefs, db);
				break;
				
			// Codes outside the named folders use the same ranges as updateCommon. FOLDERTODAY
			// (2), and any code from 7 up to 999999, reaches the final else and gets today's
			// tasks.
			default:
				if(view>=CONTEXT && view<3000000) {
					tasks = TaskAdapter.retrieveContextTasks(db, view - CONTEXT);
				} else if(view>=PROJECT && view<CONTEXT) {
					tasks = TaskAdapter.retrieveProjectTasks(db, view - PROJECT, false);
				} else if(view>=3000000 && view<4000000) {
					tasks = TaskAdapter.retrieveTag(db, view - 3000000);
				} else if(view>=4000000) {
					tasks = TaskAdapter.retrievePerson(db, view - 4000000);
				} else {
					//Else today
					tasks = TaskAdapter.retrieveTodayTasks(db, true);

				}
				break;
		}
		
		//Fill in subtasks
		if(view!=FOLDERTODAY)
			TaskAdapter.collectSubtasks(db, tasks);
		
		// Future tasks are removed for every list except Future. The step above adds subtasks for
		// every list except Today.
		if(view!=FOLDERFUTURE)
			db.hideFutureTasks(tasks);
				
		int count = tasks.size();
		Task task;
		
		// Tasks that pass the filter are copied into a new list, which is the one sorted and
		// returned.
		for(int i=0; i<count; i++) {
			task = tasks.get(i);
			if(filter!=null) {
				if(filter.test(context, task))
					ifilteredTasks.add(task);
			} else
				ifilteredTasks.add(task);
		}
		
		// The static Task sort fields are assigned, and the sort is run, while holding the Widget
		// class lock. Another thread that also takes this lock therefore cannot replace one
		// widget's sort settings partway through. Defaults sort by keys 0, 1 and 2, none reversed.
		synchronized(Widget.class) {
			Task.today = DateTime.Today().decode().getTime();
			Task.SortDB = db;
			Task.SortList = ifilteredTasks;
			Task.SortFirst = prefs.get("WidgetSort_First" + Integer.toString(widgetId), 0);
			Task.SortSecond = prefs.get("WidgetSort_Second" + Integer.toString(widgetId), 1);
			Task.SortThird = prefs.get("WidgetSort_Third" + Integer.toString(widgetId), 2);
			Task.SortFirstReverse = prefs.get("WidgetSort_FirstReverse" + Integer.toString(widgetId), false);
			Task.SortSecondReverse = prefs.get("WidgetSort_SecondReverse" + Integer.toString(widgetId), false);
			Task.SortThirdReverse = prefs.get("WidgetSort_ThirdReverse" + Integer.toString(widgetId), false);
			Task.SortFloatTop = sortFloatTop;
			Collections.sort(ifilteredTasks);
		}
		return ifilteredTasks;
	}
	
	/**
	 * Handles deletion cleanup, the scroll host's ready and error broadcasts, update requests and
	 * open actions. Afterwards it always passes the intent on to AppWidgetProvider.onReceive.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onReceive(Context context, Intent intent) {

		// A null intent or a null action becomes "No action", which matches no branch.
		String action = (intent!=null ? intent.getAction() : "No action");
		
		if(action==null)
			action = "No action";
		
		
		Log.d("DueToday.Widget", action);
		
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {

            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            	//Remove all entries when widget is removed from device
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor = prefs.edit();
            	String prefString;
            	for(int i=0; i<TOREMOVE.length; i++) {
            		// Keys are built the same way they were stored, prefix followed by the decimal
            		// id, for example "WidgetColor12".
            		prefString = String.format("%s%d", TOREMOVE[i], appWidgetId);
            		editor.remove(prefString);
            	}
            	// commit writes the removals synchronously, before the receiver returns.
            	editor.commit();
            }
        }
		else if(action.equals("mobi.intuitit.android.hpp.ACTION_READY")) {
			onScrollWidgetReady(context, intent);
		} else if(action.equals("mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
			//Scroll cursor errors are ignored
		} else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			
			//Refresh every widget named in the update
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			
			// Update broadcasts that carry no ids are skipped here.
			if(appWidgetIds!=null) {
			
				int count = appWidgetIds.length;
				
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				Database db = new Database(context);
				
				for(int i=0; i<count; i++) {
					// -1 lets updateWidget choose the layout.
					updateWidget(manager, appWidgetIds[i], -1, db);
				}
				db.close();
			}
		} else if(action.equals(OPENACTION)) {
			// retrieve data to know which item has been clicked.
			if (intent.hasExtra(OPENACTIVITY)) {
				// The extra holds a URI string, which is opened with ACTION_VIEW and limited to
				// this app's package. FLAG_ACTIVITY_NEW_TASK is required because a receiver's
				// Context has no activity task.
				String activity = intent.getStringExtra(OPENACTIVITY);
	
	            Intent i = new Intent();
	            i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(activity));
				i.setPackage(context.getPackageName());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
	
			} else if(intent.hasExtra(COMPLETETASK)) {
				//Completing a task from the widget is not handled here
			}
		}
		
		super.onReceive(context, intent);
	}
	
	/**
	 * Answers the scroll host's ready broadcast with a start broadcast. That broadcast names the
	 * list layout, the item layout, the data source and the column-to-view mapping for the widget.
	 */
	private static void onScrollWidgetReady(Context cxt, Intent intent) {		
		
		//Here we receive a response from the HPP, letting us know that
		// the Scroll Widget Host is ready to give us a widget id.
		if (intent != null) {
			//Retrieve the app widget id from the response Intent
		    int appWidgetId = intent.getIntExtra(
		        "mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", 0);
		    
		    // The host's own id extra is read first. If it is 0, the standard appWidgetId extra is
		    // used, and the reply sends the id under the standard name. If both are 0, nothing is
		    // sent.
		    boolean hppVersion = true;
		    
		    if (appWidgetId == 0) {
		    	//Now try and create a normal widget
		    	hppVersion = false;
			    appWidgetId = intent.getIntExtra(
				        "appWidgetId", 0);
			    if (appWidgetId == 0) {
			    	return;
			    }
		    }
		    
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		    // Reads the colour under PREFCOLOR plus the id. It chooses between the dark and the
		    // light item layout.
		    int color = prefs.getInt(PREFCOLOR + Integer.toString(appWidgetId), COLOR_BLACK);
		    
			//Broadcast a scroll widget start intent!
			Intent myIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
			
			if(hppVersion)
				myIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
			else
				myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			//This view will be used to show the remote views if the remote connection fails
			myIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.dummy);
			//This is the layout of the HPP's ListView
			myIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_list);
			//This is the layout that will be used for the items in the remote list
			myIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", (color==COLOR_BLACK ? R.layout.widget_item : R.layout.whitewidget_item));
			
			// Only whole items are clickable, not the views inside them.
			myIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false);
			
			setProvider(cxt, myIntent, appWidgetId);
				
			setMap(myIntent);
			
			//Send the intent back to the HPP
			cxt.sendBroadcast(myIntent);
		}
	}
	
	/**
	 * Points the host at this widget's TaskProvider URI (w<id>), with the column projection and a
	 * selection string of the form "Widget_<id>". No selection arguments are given and the sort
	 * order is empty. The view-URI index 4 refers to a position in projection.
	 */
	private static void setProvider(Context cxt, Intent scrollIntent, int appWidgetId) {

        //Set our datasource
    	String uri = TaskProvider.CONTENT_URI.buildUpon().appendEncodedPath("w" + Integer.toString(appWidgetId)).build().toString();
		String[] projection = { "_id", "subject", "complete", "priority", "Spacer", "Star", "due", "project" };
		String selection = "Widget_" + Integer.toString(appWidgetId);
		String[] selArgs = null;
		String order = "";
		
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", uri);
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", projection);
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selArgs);
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", order);
        scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", 4);
    }

	/**
	 * We then need to set a mapping, associating the column index of the
	 * cursor that is returned from the query to the view id in the remote
	 * list view
	 */
	private static void setMap(Intent scrollIntent) {
		// Nine parallel arrays. Entry k maps cursor column cursorIndices[k] to view viewIds[k],
		// with type viewTypes[k] and default resource defResources[k]. Entries 3 to 8 keep
		// clickable false by array default.
		int[] cursorIndices = new int[9];
		int[] viewTypes = new int[9];

		int[] viewIds = new int[9];
		int[] defResources = new int[9];
		boolean[] clickable = new boolean[9];

		cursorIndices[0] = 3;
		viewTypes[0] = 102;
		viewIds[0] = R.id.pr;
		clickable[0] = true;
		defResources[0] = 0;

		cursorIndices[1] = 1;
		viewTypes[1] = 100;
		viewIds[1] = R.id.subject;
		clickable[1] = true;
		defResources[1] = R.string.Task;

		cursorIndices[2] = 4;
		viewTypes[2] = 99;
		viewIds[2] = 0;
		clickable[2] = true;
		defResources[2] = 0;

		cursorIndices[3] = 5;
		viewTypes[3] = 102;
		viewIds[3] = R.id.subtask;
		defResources[3] = 0;

		cursorIndices[4] = 6;
		viewTypes[4] = 102;
		viewIds[4] = R.id.star;
		defResources[4] = 0;
		
		cursorIndices[5] = 7;
		viewTypes[5] = 100;
		viewIds[5] = R.id.due;
		defResources[5] = R.string.Due;
		
		cursorIndices[6] = 9;
		viewTypes[6] = 102;
		viewIds[6] = R.id.note;
		defResources[6] = 0;
		
		cursorIndices[7] = 10;
		viewTypes[7] = 102;
		viewIds[7] = R.id.overdue;
		defResources[7] = 0;
		
		cursorIndices[8] = 8;
		viewTypes[8] = 100;
		viewIds[8] = R.id.project;
		defResources[8] = 0;
		
		scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES",
				cursorIndices);
		scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES",
				viewTypes);
		scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE",
				clickable);
		scrollIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS",
				viewIds);
		scrollIntent.putExtra(
				"mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES",
				defResources);
	}
	
	/**
	 * The stored value is a size index, where 0, 1 and 2 give 14, 17 and 20. A missing key gives
	 * 14. The size is applied through setTextSize, so it is in scaled pixels.
	 */
	public final static float getFontSize(Context context, Preferences prefs, int widgetId, String pref) {
		
		String prefStr = String.format("%s%d", pref, widgetId);
		int size = prefs.get(prefStr, 0);
		
		int values[] = { 14, 17, 20 };
		
		return values[size];
	}
	
	public static void setDefaults(Context context, Intent taskIntent, int view) {
		
		/* When we start a new intent from a view, we won't always be able to tell what new task properties to set.
		 * Right now, we will only set the following properties:
		 * folder - future - set due date to tomorrow
		 * folder - starred - set starred to true
		 * context - set context to this context
		 * project - set project, its context, due date and tags
		 */
		
		if(view==FOLDERFUTURE) {
			// 86400000 ms is 24 hours, so a task added at 10:00 is due at 10:00 the next day.
			taskIntent.putExtra("due", new Date().getTime() + 86400000L);
			
		} else if(view==FOLDERSTARRED)
			taskIntent.putExtra("star", true);
			
		else if(view>=CONTEXT && view<3000000) {
			taskIntent.putExtra("context", view - CONTEXT);
			
		} else if(view>=PROJECT && view<CONTEXT) {
			
			// A Database is opened only for the project case and closed after the lookup. A
			// missing project adds no extras. A project without a due date sends 0 as due.
			Database db = new Database(context);
			Project p = db.fetchProject(view - PROJECT);
			
			if(p!=null) {
				taskIntent.putExtra("project", p.getId());
				taskIntent.putExtra("context", p.getContext());
				
				if(p.getDue()!=null)
					taskIntent.putExtra("due", p.getDue().getTime());
				else
					taskIntent.putExtra("due", 0);
					
				taskIntent.putExtra("tags", p.getTagStr());
			}
		
			db.close();
		}
	}
}
