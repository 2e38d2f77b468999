/*
 * Shows a task's fields as a list of label and value rows. The constructor reads preferences to
 * choose which field rows appear and in what order, and stores their codes in `views`. `getView`
 * turns each code into a label and value read from the task. For project, context, people and tags
 * it opens a `Database`, looks up the names and closes it within that row. Each row's `set` flag
 * picks the theme's set or unset text style. Only a project row with a known project shows the
 * edit icon; clicking it opens `ProjectEdit` for that project. Recycled rows reuse a `Wrapper`
 * stored as the row's tag.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.DateFormat;
import java.util.ArrayList;

public class EditAdapter extends BaseAdapter {
	/**
	 * Row codes stored in `views` and returned by `getItemId`. Rows appear in the order the
	 * constructor adds them, not in numeric order: `STARTTIME` (14) follows `START` (6).
	 */
	public static final int PROJECT  = 0;
	public static final int CONTEXT  = 1;
	public static final int PRIORITY = 2;
	public static final int ASSIGNED = 3;
	public static final int STATUS   = 4;
	public static final int TODAY    = 5;
	public static final int START    = 6;
	public static final int DUE      = 7;
	public static final int TAGS     = 8;
	public static final int REMINDER = 9;
	public static final int REPEAT   = 10;
	public static final int REPEATPARENT = 11;
	public static final int NOTES    = 12;
	public static final int DUETIME  = 13;
	public static final int STARTTIME = 14;
	        public static final int MAXITEMS = 14;
		/**
		 * Offset for the edit icon's tag, which holds `PROJECTVIEW` plus the project id. Project
		 * 42 gives 100042, and the click handler subtracts the offset back to 42. `CONTEXTVIEW` is
		 * the upper bound of that range.
		 */
		public static final int PROJECTVIEW  = 100000;
	public static final int CONTEXTVIEW  = 200000;

	/**
	 * Shared by every row's icon. It decodes the tag set in `getView`; tags outside
	 * [`PROJECTVIEW`, `CONTEXTVIEW`) build the intent but start nothing.
	 */
	private View.OnClickListener onEditClick = new View.OnClickListener() {
		public void onClick(View v) {
			Integer tag = (Integer) v.getTag();

			Intent intent = new Intent();
			if (tag >= PROJECTVIEW && tag < CONTEXTVIEW) {
				intent.setClass(_context, ProjectEdit.class);
				intent.putExtra("id", tag - PROJECTVIEW);
				_context.startActivity(intent);
			}
		}

        };

	private Activity _context;

	private Task _task;

	private Fonts _fonts;

	private ArrayList<Integer> views;

	/**
	 * Each preference defaults to true, so with nothing stored every row is listed. `hidePriority`
	 * sets `maxpri` to 0, which drops the priority row even when `TEditPriority` is on.
	 */
	EditAdapter(Activity context, Task aTask) {
		Preferences prefs = Preferences.getPreferences(context);
		boolean hidePri = prefs.get("hidePriority", false);
		int maxpri;
		if (hidePri) maxpri = 0;
		else maxpri = 1;

		_context = context;
		_fonts = new Fonts(_context);
		_task = aTask;
		views = new ArrayList<Integer>();

		if (prefs.get("TEditProject", true)) {
			views.add(PROJECT);
		}
		if (prefs.get("TEditContext", true)) {
			views.add(CONTEXT);
		}
		if (prefs.get("TEditPriority", true) && maxpri > 0) {
			views.add(PRIORITY);
		}
		if (prefs.get("TEditAssign", true)) {
			views.add(ASSIGNED);
		}
		if (prefs.get("TEditStatus", true)) {
			views.add(STATUS);
		}
		if (prefs.get("TEditFloating", true)) {
			views.add(TODAY);
		}
		if (prefs.get("TEditStart", true)) {
			views.add(START);
		}
		if (prefs.get("TEditStartTime", true)) {
			views.add(STARTTIME);
		}
		if (prefs.get("TEditDue", true)) {
			views.add(DUE);
		}
		if (prefs.get("TEditDueTime", true)) {
			views.add(DUETIME);
		}
		if (prefs.get("TEditTags", true)) {
			views.add(TAGS);
		}
		if (prefs.get("TEditReminder", true)) {
			views.add(REMINDER);
		}
		if (prefs.get("TEditRepeat", true)) {
			views.add(REPEAT);
			// The repeat-with-parent row is added only alongside the repeat row, and only when the
			// task has a parent (not -1).
			if (aTask.getParent() != -1) {
				views.add(REPEATPARENT);
			}
		}
		if (prefs.get("TEditNotes", true)) {
			views.add(NOTES);
		}
	}
	public int getCount() {
		return views.size();
	}

	/**
	 * The item is just the position. `getItemId` returns the field code, so callers can tell which
	 * field a row shows.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position)	{
		return views.get(position);
	}

	/**
	 * `set` records whether the field holds a value. It is read once after the branch chain to
	 * choose the text style.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		Wrapper wrapper;
		boolean set = false;

		// Font sizes are adjusted only when a row is first inflated. Recycled rows keep the sizes
		// they already have.
		if (convertView == null)  {
			row = _context.getLayoutInflater().inflate(R.layout.listedit_layout, null);
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
			_fonts.adjustSize(2, wrapper.getLabel());
			_fonts.adjustSize(3, wrapper.getValue());

		} else {
			row = convertView;
			wrapper = (Wrapper)row.getTag();
		}
		// A recycled row may have been a project row with its icon shown. So each call hides the
		// icon first, and only the project branch shows it again.
		wrapper.getInfo().setVisibility(View.GONE);
		wrapper.getInfo().setOnClickListener(onEditClick);
		
		if (views.get(position) == TODAY) {

			wrapper.getLabel().setText(R.string.ShowToday);
			if (_task.getToday()) {
				wrapper.getValue().setText(R.string.yes);
			} else {
				wrapper.getValue().setText(R.string.no);
			}
			// The set style mirrors the flag, so a task shown as "no" gets the unset style.
			set = _task.getToday();

		} else if (views.get(position) == PROJECT) {
			Database helper = new Database(_context);
			Project proj = helper.fetchProject(_task.getProject());

			wrapper.getLabel().setText(R.string.Project);
			if (proj == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				wrapper.getValue().setText(proj.getName());
				wrapper.getInfo().setVisibility(View.VISIBLE);
				// Encodes the project id for `onEditClick`, e.g. id 7 becomes tag 100007.
				wrapper.getInfo().setTag(PROJECTVIEW + proj.getId());
				set = true;
			}
			helper.close();

		} else if (views.get(position) == CONTEXT) {
			Database helper = new Database(_context);
			Context ctx = helper.fetchContext(_task.getContext());

			wrapper.getLabel().setText(R.string.Context);
			if (ctx == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				wrapper.getValue().setText(ctx.getName());
				set = true;
			}
			helper.close();

		} else if (views.get(position) == PRIORITY) {
			wrapper.getLabel().setText(R.string.Priority);
			set = true;
			String[] priories = _context.getResources().getStringArray(R.array.Priorities);
			// An in-range priority shows its label from the `Priorities` array. Any other value
			// shows as a number, e.g. 9 shows "9". Priority always counts as set.
			if (_task.getPriority() >= 0 && _task.getPriority() < priories.length) {
				wrapper.getValue().setText(priories[_task.getPriority()]);
			} else {
				wrapper.getValue().setText(Integer.toString(_task.getPriority()));
			}

		} else if (views.get(position) == ASSIGNED) {
			wrapper.getLabel().setText(R.string.Assign);
			if (_task.getPerson().size() > 0) {
				int j;
				Person person;
				String names = "";
				Database helper = new Database(_context);
				// People whose lookup returns null are skipped. The names found are joined with ",
				// ".
				for (j = 0; j < _task.getPerson().size(); j++) {
					person = helper.fetchPerson(_task.getPerson().get(j));
					if (person != null) {
						if (names.length() > 0) {
							names += ", ";
						}
						names += person.getName();
					}
				}
				helper.close();
				set = true;
				wrapper.getValue().setText(names);
			} else {
				wrapper.getValue().setText(R.string.None);
			}


		} else if (views.get(position) == STATUS) {
			wrapper.getLabel().setText(R.string.status);
			String[] statuses = _context.getResources().getStringArray(R.array.Statuses);
			// The status indexes `Statuses` directly. Status 0 counts as unset and any other
			// status as set.
			wrapper.getValue().setText(statuses[_task.getStatus()]);
			if (_task.getStatus() != 0) {
				set = true;
			} else {
				set = false;
			}

		} else if (views.get(position) == START) {
			wrapper.getLabel().setText(R.string.Start);
			if (_task.getStart() == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				// The long date is prefixed with the Start label text, e.g. "Start" followed by
				// the formatted date.
				String date = DateFormat.getDateInstance(DateFormat.LONG).format(_task.getStart());
		                wrapper.getValue().setText(_context.getString(R.string.Start) + " " + date);
				set = true;
			}

		} else if (views.get(position) == STARTTIME) {
			wrapper.getLabel().setText(R.string.StartTime);
			if (!_task.getStartTime()) {
				wrapper.getValue().setText(R.string.None);
			} else {
				// The time comes from the same date as the start row, shown only when the task's
				// start-time flag is true.
				String date = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getStart());
		                wrapper.getValue().setText(date);
				set = true;
			}

		} else if (views.get(position) == DUE) {
			wrapper.getLabel().setText(R.string.Due);
			if (_task.getDue() == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				String date = DateFormat.getDateInstance(DateFormat.LONG).format(_task.getDue());
		                wrapper.getValue().setText(_context.getString(R.string.Due) + " " + date);
				set = true;
			}

		} else if (views.get(position) == DUETIME) {
			wrapper.getLabel().setText(R.string.DueTime);
			if (!_task.getDueTime()) {
				wrapper.getValue().setText(R.string.None);
			} else {
				// As with start time, the due time is read from the due date and shown only when
				// the due-time flag is true.
				String date = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getDue());
		                wrapper.getValue().setText(date);
				set = true;
			}

		} else if (views.get(position) == TAGS) {
			wrapper.getLabel().setText(R.string.Tags);

			if (_task.getTags().size() > 0) { 
				int j;
				set = true;
				String tags = new String();
				Tag tag;
				Database helper = new Database(_context);
				for (j = 0; j < _task.getTags().size(); j++) {
					tag = helper.fetchTag(_task.getTags().get(j));
					if (tag != null) {
						if (tags.length() > 0) {
							tags += ", ";
						}
						tags += tag.getName();
					}
				}
				helper.close();
				// If none of the tag ids resolve, the row falls back to None and the unset style.
				if (tags.length() == 0) {
					tags = _context.getString(R.string.None);
					set = false;
				}

				wrapper.getValue().setText(tags);

			} else {
				wrapper.getValue().setText(R.string.None);
			}

		} else if (views.get(position) == REPEAT) {
			Task.Repeat rep = _task.getRepeat();
			wrapper.getLabel().setText(R.string.Repeat);
			if (rep.repeat == false) {
		                wrapper.getValue().setText(R.string.None);
			} else {
				String rpt = "";

				// repeat methods: 0 daily, 1 weekly, 2 monthly, 3 yearly, 4/5 advanced
				switch(rep.method) {
				case 0:
					rpt = _context.getString(R.string.RepeatDay);
					break;
				case 1:
					rpt = _context.getString(R.string.RepeatWeekly);
					break;
				case 2:
					rpt = _context.getString(R.string.RepeatMonthly);
					break;
				case 3:
					rpt = _context.getString(R.string.RepeatYearly);
					break;
				case 4:
				case 5:
					rpt = _context.getString(R.string.ToodleDoAdvanced);
				}

		                // The chosen string is used as a format with the interval as its argument.
		                // A method outside 0–5 leaves `rpt` empty, so the value is blank.
		                wrapper.getValue().setText(String.format(rpt, rep.interval));
				set = true;
			}

		} else if (views.get(position) == REPEATPARENT) {
			Task.Repeat rep = _task.getRepeat();
			wrapper.getLabel().setText(R.string.RepeatParent);

			if (rep.repeatWithParent) {
				set = true;
		                wrapper.getValue().setText(R.string.yes);
			} else {
		                wrapper.getValue().setText(R.string.no);
			}

		} else if (views.get(position) == NOTES) {
			// Empty notes show the Notes label with None. Non-empty notes blank the label so the
			// text stands alone. The style applied here is replaced by the set/unset style chosen
			// after the chain.
			if (_task.getNotes().length() == 0) {
				wrapper.getLabel().setText(R.string.Notes);
				wrapper.getValue().setText(R.string.None);
				wrapper.getValue().setTextAppearance(_context, R.style.EditUnset);
			} else {
				wrapper.getLabel().setText("");
		                wrapper.getValue().setText(_task.getNotes());
				set = true;
			}

		} else if (views.get(position) == REMINDER) {
			wrapper.getLabel().setText(R.string.Reminder);
			if (_task.getReminder() != null) {
				String rtime;
				// The reminder shows as a long date followed by a short time from the same value.
				String date = DateFormat.getDateInstance(DateFormat.LONG).format(_task.getReminder());
				rtime = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getReminder());
		                wrapper.getValue().setText(date + " " + rtime);
				set = true;
			} else {
		                wrapper.getValue().setText(R.string.None);
			}

		}
		// Style, label color and background are applied on every call, because a recycled row may
		// carry another field's look.
		if (set) {
			wrapper.getValue().setTextAppearance(_context, Themes.getEditSetStyle(_context));
		} else {
			wrapper.getValue().setTextAppearance(_context, Themes.getEditUnsetStyle(_context));
		}
		wrapper.getLabel().setTextColor(Themes.getTextColor1(_context));

		row.setBackgroundResource(Themes.getListItemSel(_context));

		return row;
	}
	/**
	 * View holder kept as the row's tag. Each child view is found by id on first access and cached
	 * for later calls.
	 */
	private class Wrapper {
		private View _base;
		private TextView _label = null;
		private TextView _value = null;
		private ImageView _info = null;

		Wrapper(View row) {
			_base = row;
		}
		public TextView getLabel() {
			if (_label == null) {
				_label = (TextView)_base.findViewById(R.id.label);
			}
			return _label;
		}
		public TextView getValue() {
			if (_value == null) {
				_value = (TextView)_base.findViewById(R.id.value);
			}
			return _value;
		}
		public ImageView getInfo() {
			if (_info == null) {
				_info = (ImageView)_base.findViewById(R.id.edit);
			}
			return _info;
		}
	}
}
