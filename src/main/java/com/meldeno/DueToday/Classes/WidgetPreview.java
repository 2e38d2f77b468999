/*
 * Draws a mock-up of the home-screen widget inside an existing view so that widget settings can be
 * previewed. From OS code 11 up, a ListView gets an adapter that builds one sample task row; below
 * that, the static layout's rows 2 through 19 are hidden instead. The static update method passes
 * a Settings object to the latest preview. That preview re-skins the header, background and
 * buttons and, on the list path, stores the settings and redraws the sample row from them.
 */
package com.meldeno.DueToday.Classes;

import java.lang.ref.WeakReference;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

/**
 * Preview of the widget built from sample data inside _base. The last constructed instance is referenced
 * weakly in _self so the static update can reach it.
 */
public class WidgetPreview {

	/**
	 * Being weak, it stops delivering updates once the preview is collected, and each new preview
	 * replaces the target.
	 */
	private static WeakReference<WidgetPreview> _self = null;
	/**
	 * Stays null on the static-layout path, which tells updateWidget not to store settings.
	 */
	private ScrollingAdapter _adapter = null;
	/**
	 * Starts with defaults (all false and 0, so text size index 0) and is replaced only when
	 * _adapter exists.
	 */
	private Settings _settings; 
	private View _base;
	/**
	 * Parallel tables, one per field, holding 18 ids each for rows 2 to 19. insertStaticData
	 * indexes all of them by the length of _subjectIds, so every table must keep the same length.
	 */
	private static final int[] _subjectIds = { R.id.subject2, R.id.subject3, R.id.subject4, R.id.subject5,
		R.id.subject6, R.id.subject7, R.id.subject8, R.id.subject9, R.id.subject10,
		R.id.subject11, R.id.subject12, R.id.subject13, R.id.subject14, R.id.subject15,
		R.id.subject16, R.id.subject17, R.id.subject18, R.id.subject19 };
	private static final int[] _priorityIds = { R.id.priority2, R.id.priority3, R.id.priority4, R.id.priority5,
		R.id.priority6, R.id.priority7, R.id.priority8, R.id.priority9, R.id.priority10,
		R.id.priority11, R.id.priority12, R.id.priority13, R.id.priority14, R.id.priority15,
		R.id.priority16, R.id.priority17, R.id.priority18, R.id.priority19 };
	private static final int[] _subtaskIds = { R.id.subtask2, R.id.subtask3, R.id.subtask4, R.id.subtask5,
		R.id.subtask6, R.id.subtask7, R.id.subtask8, R.id.subtask9, R.id.subtask10,
		R.id.subtask11, R.id.subtask12, R.id.subtask13, R.id.subtask14, R.id.subtask15,
		R.id.subtask16, R.id.subtask17, R.id.subtask18, R.id.subtask19 };
	private static final int[] _starIds = { R.id.star2, R.id.star3, R.id.star4, R.id.star5,
		R.id.star6, R.id.star7, R.id.star8, R.id.star9, R.id.star10,
		R.id.star11, R.id.star12, R.id.star13, R.id.star14, R.id.star15,
		R.id.star16, R.id.star17, R.id.star18, R.id.star19 };
	private static final int[] _dueIds = { R.id.due2, R.id.due3, R.id.due4, R.id.due5,
		R.id.due6, R.id.due7, R.id.due8, R.id.due9, R.id.due10,
		R.id.due11, R.id.due12, R.id.due13, R.id.due14, R.id.due15,
		R.id.due16, R.id.due17, R.id.due18, R.id.due19 };
	private static final int[] _noteIds = { R.id.note2, R.id.note3, R.id.note4, R.id.note5,
		R.id.note6, R.id.note7, R.id.note8, R.id.note9, R.id.note10,
		R.id.note11, R.id.note12, R.id.note13, R.id.note14, R.id.note15,
		R.id.note16, R.id.note17, R.id.note18, R.id.note19 };
	private static final int[] _projIds = { R.id.project2, R.id.project3, R.id.project4, R.id.project5,
		R.id.project6, R.id.project7, R.id.project8, R.id.project9, R.id.project10,
		R.id.project11, R.id.project12, R.id.project13, R.id.project14, R.id.project15,
		R.id.project16, R.id.project17, R.id.project18, R.id.project19 };

	/**
	 * subjectSize, projectSize and dueDateSize are indexes 0 to 2 into the adapter's text size
	 * table; any other value throws when the row is drawn.
	 */
	public static class Settings {
		public boolean hideHeader;
		public boolean hideBackground;
		public int dueDateSize;
		public boolean showDueDate;
		public boolean showList;
		public boolean oldStyle;
		public boolean whiteBackground;
		public boolean showProjects;
		public int subjectSize;
		public int projectSize;
	}

	public WidgetPreview(View baseView) {
		_self = new WeakReference<WidgetPreview>(this);
		_base = baseView;
		_settings = new Settings();
		// insertData reads _base, so _base must be set before this call.
		insertData();
	}

	/**
	 * Does nothing when no preview exists yet or the latest one has been collected.
	 */
	public static void update(Settings settings) {
		WidgetPreview self = _self!=null ? _self.get() : null;
		if(self!=null)
			self.updateWidget(settings);
	}

	private void updateWidget(Settings settings) {

		// Get views
		ImageView icon = (ImageView)_base.findViewById(R.id.icon);
		ImageView background = (ImageView)_base.findViewById(R.id.background);
		ImageView headerBk = (ImageView)_base.findViewById(R.id.headerBk);
		ImageView mic = (ImageView)_base.findViewById(R.id.mic);
		ImageView add = (ImageView)_base.findViewById(R.id.add);
		ImageView configure = (ImageView)_base.findViewById(R.id.configure);
		ImageView add2 = (ImageView)_base.findViewById(R.id.add2);
		ImageView mic2 = (ImageView)_base.findViewById(R.id.mic2);
		ImageView configure2 = (ImageView)_base.findViewById(R.id.configure2);
		TextView listName = (TextView)_base.findViewById(R.id.listName);
		TextView due = (TextView)_base.findViewById(R.id.count);
		TextView overdue = (TextView)_base.findViewById(R.id.overdue);
		RelativeLayout header = (RelativeLayout)_base.findViewById(R.id.header);
		LinearLayout sidebar = (LinearLayout)_base.findViewById(R.id.sidebar);

		// Change background colour
		if(!settings.hideBackground) {
			// Light or dark variants are chosen by whiteBackground; when hideBackground is set,
			// both images are cleared with resource 0.
			background.setImageResource(settings.whiteBackground ? R.color.widget_light : R.color.widget_dark);
			headerBk.setImageResource(settings.whiteBackground ? R.drawable.whitewidget : R.drawable.widget);
		}
		else {
			background.setImageResource(0);
			headerBk.setImageResource(0);
		}
		// Exactly one of header and sidebar is visible, chosen by hideHeader.
		header.setVisibility(!settings.hideHeader ? View.VISIBLE : View.GONE);
		sidebar.setVisibility(settings.hideHeader ? View.VISIBLE : View.GONE);

		// Show/hide icons
		icon.setImageResource(R.drawable.alltasks);
		mic.setImageResource(settings.whiteBackground ? R.drawable.voice_light : R.drawable.voice_dark);
		mic2.setImageResource(settings.whiteBackground ? R.drawable.voice_light : R.drawable.voice_dark);
		add.setImageResource(settings.whiteBackground ? R.drawable.new_item_light : R.drawable.new_item);
		add2.setImageResource(settings.whiteBackground ? R.drawable.new_item_light : R.drawable.new_item);
		configure.setImageResource(android.R.drawable.ic_menu_preferences);
		configure2.setImageResource(android.R.drawable.ic_menu_preferences);
		// Both microphone buttons are hidden when VoiceInput reports no voice support for this
		// context.
		mic.setVisibility(VoiceInput.supportsVoice(_base.getContext()) ? View.VISIBLE : View.GONE); 
		mic2.setVisibility(VoiceInput.supportsVoice(_base.getContext()) ? View.VISIBLE : View.GONE); 

		if(settings.showList) {
			// Update text in widget
			listName.setText(R.string.Lists);
			listName.setTextColor(_base.getContext().getResources().getColor(
						settings.whiteBackground ? android.R.color.primary_text_light : android.R.color.primary_text_dark
						));
		}
		else
			listName.setText("");
		// Fixed sample counts; the preview shows no real task totals.
		due.setText("10");
		overdue.setText("10");

		// Update scrolling data
		if(_adapter!=null) { 
			// Settings are kept only on the list path, since the static rows never read them;
			// notifyDataSetChanged makes the ListView call getView again so the row picks up the
			// new layout, sizes and visibility.
			_settings = settings;
			_adapter.notifyDataSetChanged();
		}
	}

	private void insertData() {
		// OS code 11 and above get the scrolling list; older versions keep the static rows.
		if(DueTodayApp.getOSCode()>=11)
			insertScrollingData();
		else
			insertStaticData();
	}

	private void insertScrollingData() {
		ListView list = (ListView)_base.findViewById(R.id.taskList);
		_adapter = new ScrollingAdapter();
		list.setAdapter(_adapter);
	}

	private void insertStaticData() {

		// Hides rows 2 to 19 together with their priority, subtask, star, due, note and project
		// views; views not in the tables keep their layout visibility.
		for(int i=0; i<_subjectIds.length; i++) {
			_base.findViewById(_subjectIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_priorityIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_subtaskIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_starIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_dueIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_noteIds[i]).setVisibility(View.GONE); 
			_base.findViewById(_projIds[i]).setVisibility(View.GONE); 
		}
	}

	/**
	 * Supplies the preview ListView with one sample task row built from _settings.
	 */
	private class ScrollingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * convertView is not reused; each call inflates a new row, so a change of oldStyle takes
		 * effect on the next redraw. The base view's context must be an Activity for the inflater
		 * cast to work.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get preferences
			Preferences prefs = Preferences.getPreferences(_base.getContext());
			// Sizes in sp, the unit setTextSize(float) uses, picked by index: 0 gives 14, 1 gives
			// 17, 2 gives 20.
			final int textSize[] = { 14, 17, 20 };

			// Inflate views
			View v;
			if(_settings.oldStyle)
				v = ((Activity)_base.getContext()).getLayoutInflater().inflate(R.layout.widget_item, null);
			else
				v = ((Activity)_base.getContext()).getLayoutInflater().inflate(R.layout.widget_item_new, null);

			// Get views
			boolean hidePriority = prefs.get("hidePriority", false);
			ImageView priority = (ImageView)v.findViewById(R.id.pr);
			ImageView star = (ImageView)v.findViewById(R.id.star); 
			TextView subject = (TextView)v.findViewById(R.id.subject);
			TextView project = (TextView)v.findViewById(R.id.project);
			TextView due = (TextView)v.findViewById(R.id.due);
			ImageView timer = (ImageView)v.findViewById(R.id.timeron);
			ImageView note = (ImageView)v.findViewById(R.id.note);

			// Priority visibility comes from the saved preference, not from Settings, so update
			// leaves it as it is unless that preference changes.
			priority.setVisibility(hidePriority ? View.GONE : View.VISIBLE);
			project.setVisibility(_settings.showProjects ? View.VISIBLE : View.GONE);
			due.setVisibility(_settings.showDueDate ? View.VISIBLE : View.GONE);

			// Set values
			priority.setImageResource(R.drawable.launcher_pro_normal);
			star.setImageResource(R.drawable.star);
			subject.setText(R.string.TaskName);
			project.setText(R.string.Project);
			due.setText("1 Mar");
			timer.setImageResource(R.drawable.timeron_list);
			note.setImageResource(R.drawable.notes);

			// Update text size
			subject.setTextSize(textSize[_settings.subjectSize]);
			// With projectSize 1, for example, the project text is drawn at 17 sp.
			project.setTextSize(textSize[_settings.projectSize]);
			due.setTextSize(textSize[_settings.dueDateSize]);

			return v;
		}
	}
}
