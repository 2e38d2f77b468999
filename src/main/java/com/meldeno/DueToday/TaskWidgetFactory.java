/*
 * Supplies the rows of one widget's task list. onDataSetChanged queries TaskProvider filtered by
 * this widget's id, copies each cursor row into a TaskItem, and reloads the widget's display
 * preferences and priority colours. getCount, getItemId and getViewAt then answer only from that
 * cached list and those settings. The widget id comes from the intent extra set in
 * TaskWidgetService.updateWidget.
 */
package com.meldeno.DueToday;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Providers.TaskProvider;

import java.util.ArrayList;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context _context;

	private int []_colors;

	private ArrayList<TaskItem> _tasks;

	/**
	 * INVALID_APPWIDGET_ID when the intent lacks the extra. Rows and preferences are then read
	 * under that value.
	 */
	private int _id;

	@SuppressWarnings("unused")
	private static class TaskItem { 
		public int _id;
		public String _subject;
		public int _priority;
		public String _activity;
		public int _spacer;
		public int _star;
		public String _due;
		public String _project;
		public int _notes;
		public int _overdue;
		public int _timer;
	}

	private boolean _whiteBk;
	private float _subjectSize;
	private float _dueSize;
	private float _projectSize;
	private boolean _oldStyle;
	private boolean _hidePriority;

	public TaskWidgetFactory(Context cxt, Intent intent) {
		_context = cxt;
		_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		_tasks = new ArrayList<TaskItem>();
	}

	@Override
	public int getCount() {
		return _tasks.size();
	}

	@Override
	public long getItemId(int position) {
		// A position past the end returns the last item's id instead.
		return (position >= _tasks.size() ? _tasks.get(_tasks.size() - 1)._id : _tasks.get(position)._id);
	}

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews view;
		
		// A position out of range is logged and answered with null.
		if ((position < 0) || (position >= _tasks.size())) {
			String msg = "Requesting position " + Integer.toString(position) + " out of " + Integer.toString(_tasks.size());
			Log.d("DueToday.WidgetFactory.1", msg);
			return null;
		}
		
		if (_oldStyle)
			view = new RemoteViews(_context.getPackageName(), R.layout.widget_item);
		else
			view = new RemoteViews(_context.getPackageName(), R.layout.widget_item_new);

		TaskItem task = _tasks.get(position);
		view.setImageViewResource(R.id.subtask, task._spacer);

		int color;

		// the priority column holds the priority drawable
		switch (task._priority) {
		// Maps the priority drawable to a colour slot: top to 3, high to 2, low to 0 and any other
		// value to 1. _colors must therefore hold at least four entries.
		case R.drawable.launcher_pro_top : color = _colors[3]; break;
		case R.drawable.launcher_pro_high : color = _colors[2]; break;
		case R.drawable.launcher_pro_low : color = _colors[0]; break;
		default : color = _colors[1]; break;
		}

		view.setInt(R.id.pr, "setBackgroundColor", color);
		view.setImageViewResource(R.id.star, task._star);

		// A non-zero overdue flag paints the date red; otherwise the date gets a fixed blue-grey.
		if (task._overdue != 0)
			view.setTextColor(R.id.due, Color.RED);
		else
			view.setTextColor(R.id.due, 0xFF7E92AD);

		view.setTextViewText(R.id.due, task._due);
		view.setTextViewText(R.id.project, task._project);

		// Clears the overdue image on every row; overdue state shows only through the date colour.
		view.setImageViewResource(R.id.overdue, 0);

		view.setTextViewText(R.id.subject, task._subject);
		view.setImageViewResource(R.id.note, task._notes);
		view.setImageViewResource(R.id.timeron, task._timer);

		// A widget with a white background gets black subject text; any other widget gets white.
		if (_whiteBk)
			view.setTextColor(R.id.subject, Color.BLACK);
		else
			view.setTextColor(R.id.subject, Color.WHITE);

		view.setFloat(R.id.due, "setTextSize", _dueSize);
		view.setFloat(R.id.project, "setTextSize", _projectSize);
		view.setFloat(R.id.subject, "setTextSize", _subjectSize);

		// The project line is removed from the layout when empty. The priority bar follows the
		// global "hidePriority" preference, not a per-widget one.
		view.setViewVisibility(R.id.project,  (task._project.length() > 0 ? View.VISIBLE : View.GONE));
		view.setViewVisibility(R.id.pr,  (!_hidePriority ? View.VISIBLE : View.GONE));

		// Next, we set a fill-intent which will be used to fill-in the pending intent template
		// which is set on the collection view in TaskWidgetService.
		Intent fillInIntent = new Intent();
		// This intent is merged into the template set by TaskWidgetService.updateWidget, so a tap
		// broadcasts OPENTASK to SquareWidget carrying this task's activity value.
		fillInIntent.putExtra("com.meldeno.DueToday.TaskActivity", task._activity);
		view.setOnClickFillInIntent(R.id.widgetitem, fillInIntent);

		// Return the remote views object.
        return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// refresh data (with widget id filter)
		String selection = "Widget_" + Integer.toString(_id);
		// The selection is "Widget_" followed by the id, e.g. "Widget_42", and is passed to the
		// provider as is.
		Cursor c = _context.getContentResolver().query(TaskProvider.CONTENT_URI, TaskProvider.PROJECTION, selection, null, null);

		// Cleared before reading, so a null cursor leaves an empty list and getCount returns 0.
		_tasks.clear();

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();

				do {
					TaskItem item = new TaskItem();

					// Column 2 is not read. These indices must follow the order of
					// TaskProvider.PROJECTION.
					item._id = c.getInt(0);
					item._subject = c.getString(1);
					item._priority = c.getInt(3);
					item._activity = c.getString(4);
					item._spacer = c.getInt(5);
					item._star = c.getInt(6);
					item._due = c.getString(7);
					item._project = c.getString(8);
					item._notes = c.getInt(9);
					item._overdue = c.getInt(10);
					item._timer = c.getInt(11);

					_tasks.add(item);

				} while(c.moveToNext());
			}

			c.close();
		}

		Preferences prefs = Preferences.getPreferences(_context);
		
        // A "WidgetColor<id>" value of 1 means a white background. Any other value, including the
        // default 0, is treated as dark.
        _whiteBk = prefs.get("WidgetColor" + Integer.toString(_id), 0) == 1;
        
        _subjectSize = Widget.getFontSize(_context, prefs, _id, "WidgetSubjectFont");
        _dueSize = Widget.getFontSize(_context, prefs, _id, "WidgetDateFont");
        _projectSize = Widget.getFontSize(_context, prefs, _id, "WidgetProjectFont");

        _oldStyle = prefs.get("WidgetOldStyle" + Integer.toString(_id), false);
        _hidePriority = prefs.get("hidePriority", false);
        
		// Rebuilt on each refresh from the PRIORITY keys, each falling back to the matching
		// DEF_PRIORITY value.
		_colors = new int[PrefValues.Color.PRIORITY.length];

		for (int i = 0 ; i < _colors.length ; i++) {
			String key = PrefValues.Color.PRIORITY[i];

			_colors[i] = prefs.get(key, PrefValues.Color.DEF_PRIORITY[i]); 
		}
	}

	@Override
	public void onDestroy() {
		_tasks.clear();
	}
}
