/*
 * Backs a list of settings rows for one widget ID. The constructor builds the rows, then loads the
 * stored values keyed by that ID, and getView binds each row from the fields. Row clicks and
 * checkbox clicks dispatch on each row's id to dialogs or toggles. Those change the fields,
 * refresh the row value strings and notify the list. A filter edit leaves through
 * startActivityForResult and returns through updateFilter, and nothing is saved until
 * commitSettings writes every field back under the same keys.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.FilterDialog;
import com.meldeno.DueToday.Dialogs.SortingDialog;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Providers.TaskProvider;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class WidgetSettingsAdapter extends BaseAdapter {

	/**
	 * Row ids equal the indexes into the names array in setupViews, so the two must stay in the
	 * same order.
	 */
	private final static int VIEW 		= 0;
	private final static int FILTER 	= 1;
	private final static int SORTING 	= 2;
	private final static int SCROLLING = 3;
	private final static int OPENVIEW 	= 4;
	
	private Activity _activity;
	/**
	 * Rows in display order; when the scroll row is left out, the positions after it no longer
	 * match the ids.
	 */
	private SettingView[] _views;
	
	/**
	 * The shortcut list is reused both as the picker adapter for the view choice and to name the
	 * chosen view.
	 */
	private ShortcutAdapter _shortcuts;
	private int _view;
	private String _filter;
	private boolean _scroll;
	private boolean _openView;
	private int _sortFirst;
	private int _sortSecond;
	private int _sortThird;
	private boolean _sortGroups;
	private boolean _sortCustom;
	private boolean _firstReverse;
	private boolean _secondReverse;
	private boolean _thirdReverse;
	
	private boolean _showScroll;
	
	private String _widgetID;
	private int _filterResult;

	public WidgetSettingsAdapter (Activity activity, int widgetID, int filterResult) {
		
		_activity = activity;
		// Kept as a string because its only use is as the suffix of every preference key.
		_widgetID = Integer.toString(widgetID);
		_filterResult = filterResult;
		
		_shortcuts = new ShortcutAdapter(_activity, DueTodayApp.getOSCode() < 11);
		_shortcuts.removeCreations();
		
		// setupViews must run first so that loadSettings and updateSettingStrings have rows to
		// fill.
		setupViews();
		loadSettings();
		
	}

	@Override
	public int getCount() {
		return _views.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// The row is looked up by position, but its behaviour is picked by the row's id rather
		// than the position.
		SettingView sView = _views[position];
		
		if (view == null) {
			view = _activity.getLayoutInflater().inflate(R.layout.widget_settings_item, null);
			
			// Listeners are attached only once per inflated view, and the tags set below carry the
			// current position when the view is recycled.
			view.setOnClickListener(onClick);
			view.findViewById(R.id.settingOn).setOnClickListener(onCheckChange);
		}
		
		TextView settingName = (TextView)view.findViewById(R.id.settingName);
		TextView settingValue = (TextView)view.findViewById(R.id.settingValue);
		CheckBox settingOn = (CheckBox)view.findViewById(R.id.settingOn);
		
		Fonts.setTypeface(settingName, 0);
		Fonts.setTypeface(settingValue, 0);
		
		settingName.setText(sView.name);
		settingValue.setText(sView.value);
		// Scroll and open-view rows keep an empty value, so their second line is hidden.
		settingValue.setVisibility(sView.value.length() > 0 ? View.VISIBLE : View.GONE);
		
		if (sView.id == SCROLLING || sView.id == OPENVIEW) {
			
			settingOn.setVisibility(View.VISIBLE);
			
			if (sView.id == SCROLLING) {
				settingOn.setChecked(_scroll);
			}
			else {
				settingOn.setChecked(_openView);
			}
		}
		else {
			settingOn.setVisibility(View.GONE);
		}
		
        view.setTag(Integer.valueOf(position));
        settingOn.setTag(Integer.valueOf(position));
		
		return view;
	}
	
    private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			SettingView sView = _views[(Integer)v.getTag()];
			
			switch (sView.id) {
			case VIEW:
				selectView();
				break;
			case FILTER:
				setFilter();
				break;
			case SCROLLING:
				// A row click flips the stored flag, whereas a checkbox click reads the box's new
				// state.
				setScroll(!_scroll);
				break;
			case SORTING:
				setSorting();
				break;
			case OPENVIEW:
				setOpenView(!_openView);
				break;
			default:
				break;
			}
		}
    };
    
    private View.OnClickListener onCheckChange = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position = (Integer)v.getTag();
			SettingView sView = _views[position];
			CheckBox check = (CheckBox)v;
			
			switch (sView.id) {
			case SCROLLING:
				// The CheckBox has already toggled itself when this runs, so isChecked is the new
				// value.
				setScroll(check.isChecked());
				break;
			case OPENVIEW:
				setOpenView(check.isChecked());
				break;
			}
			
		}
    };
	
	private SortingDialog.OnSortSelected onSortChange = new SortingDialog.OnSortSelected() {
		
		@Override
		public void onSortSelected(int first, int second, int third, boolean groups, boolean custom, boolean firstReverse, boolean secondReverse, boolean thirdReverse) {
			_sortFirst = first;
			_sortSecond = second;
			_sortThird = third;
			_sortGroups = groups;
			_sortCustom = custom;
			_firstReverse = firstReverse;
			_secondReverse = secondReverse;
			_thirdReverse = thirdReverse;
			
			updateSettingStrings();
			notifyDataSetChanged();
		}
	};
    
    public void commitSettings() {
    	
    	Preferences prefs = Preferences.getPreferences(_activity);
		
		// Every key carries the widget ID, so each widget keeps its own settings; for ID 7 the
		// view is stored under WidgetView7.
		prefs.put("WidgetView" + _widgetID, _view);
		prefs.put("WidgetFilter" + _widgetID, _filter);
		prefs.put("WidgetScroll" + _widgetID, _scroll);
		prefs.put("WidgetOpenView" + _widgetID, _openView);
		prefs.put("WidgetSort_First" + _widgetID, _sortFirst);
		prefs.put("WidgetSort_Second" + _widgetID, _sortSecond);
		prefs.put("WidgetSort_Third" + _widgetID, _sortThird);
		prefs.put("WidgetSort_Groups" + _widgetID, _sortGroups);
		prefs.put("WidgetSort_Custom" + _widgetID, _sortCustom);
		prefs.put("WidgetSort_FirstReverse" + _widgetID, _firstReverse);
		prefs.put("WidgetSort_SecondReverse" + _widgetID, _secondReverse);
		prefs.put("WidgetSort_ThirdReverse" + _widgetID, _thirdReverse);
		
		prefs.commit();
		
		// Observers of the task provider URI are told to reload only when scrolling is on.
		if (_scroll) {
			_activity.getContentResolver().notifyChange(TaskProvider.CONTENT_URI, null);
		}
			
    }
    
    public void updateFilter(Intent data) {
    	
		Filter filter = data.getParcelableExtra("Filter");
		
		if (filter != null) {
			// A filter with no entries counts as no filter and is stored as an empty string, which
			// the rest of the adapter reads as unfiltered.
			if (filter.getCount() == 0) {
				filter = null;
			}
		}
		
		if (filter != null) {
			_filter = filter.toString(_activity);
		}
		else {
			_filter = "";
		}
		
		updateSettingStrings();
		notifyDataSetChanged();
    }
	
	private void loadSettings() {
		
		Preferences prefs = Preferences.getPreferences(_activity);
		
		// These defaults apply to a widget with nothing stored: view 2, sort keys 0, 1, 2 with
		// groups on, open-view on and scrolling off.
		_view = prefs.get("WidgetView" + _widgetID, 2);
		_filter = prefs.get("WidgetFilter" + _widgetID, "");
		_scroll = prefs.get("WidgetScroll" + _widgetID, false);
		_openView = prefs.get("WidgetOpenView" + _widgetID, true);
		_sortFirst = prefs.get("WidgetSort_First" + _widgetID, 0);
		_sortSecond = prefs.get("WidgetSort_Second" + _widgetID, 1);
		_sortThird = prefs.get("WidgetSort_Third" + _widgetID, 2);
		_sortGroups = prefs.get("WidgetSort_Groups" + _widgetID, true);
		_sortCustom = prefs.get("WidgetSort_Custom" + _widgetID, false);
		_firstReverse = prefs.get("WidgetSort_FirstReverse" + _widgetID, false);
		_secondReverse = prefs.get("WidgetSort_SecondReverse" + _widgetID, false);
		_thirdReverse = prefs.get("WidgetSort_ThirdReverse" + _widgetID, false);
		
		updateSettingStrings();
	}
	
	private void updateSettingStrings() {
		
		for (SettingView sView : _views) {
			switch (sView.id) {
			case FILTER:
				// The row shows only whether a filter string exists, not its content.
				sView.value = (_filter.length() > 0 ? _activity.getString(R.string.Filtered) : _activity.getString(R.string.SetFilter));
				break;
			case VIEW:
				sView.value = _shortcuts.getViewName(_view);
				break;
			case SORTING:
				sView.value = getSortString();
				break;
			case SCROLLING:
				sView.value = "";
				break;
			case OPENVIEW:
				sView.value = "";
				break;
			default:
				break;
			}
		}
	}
	
	private void setSorting() {
		
		SortingDialog dialog = new SortingDialog(_activity, onSortChange, true);
		dialog.setOptions(_sortGroups, _sortCustom)
			.setFirst(_sortFirst, _firstReverse)
			.setSecond(_sortSecond, _secondReverse)
			.setThird(_sortThird, _thirdReverse)
			.show();
	}
	
	private void setScroll(boolean state) {
		_scroll = state;
		
		if (_scroll) {
			// The warning appears each time scrolling is switched on, from either the row or the
			// checkbox.
			showScrollWarning();
		}
		
		notifyDataSetChanged();
	}
	
	private void setOpenView(boolean state) {
		_openView = state;
		
		notifyDataSetChanged();
	}
	
	private void selectView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

		_shortcuts.setSelected(_view);
		builder.setAdapter(_shortcuts, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        // The item id, not the list position, is stored as the view value.
		        _view = (int)_shortcuts.getItemId(which);
		        updateSettingStrings();
		        notifyDataSetChanged();
		        dialog.dismiss();
		    }
		});
		
		builder.create().show();
	}
	
	private void setFilter() {
		Intent intent = new Intent(_activity, FilterDialog.class);
		
		Filter filter = null;
		
		if (_filter.length() > 0) {
			// The stored filter text is parsed back into a Filter so the dialog opens pre-filled;
			// with no text the intent carries no extra.
			filter = new Filter(1);
			filter.fromString(_activity, _filter);
		}

		if (filter != null) {
			intent.putExtra("Filter", filter);
		}
		
		// The result returns to the activity's onActivityResult under _filterResult, the request
		// code given to the constructor.
		_activity.startActivityForResult(intent, _filterResult);
	}
	
	private void showScrollWarning() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setMessage(R.string.ScrollDesc);
		builder.setTitle(R.string.Warning);
		builder.setPositiveButton(R.string.done, null);
		
		builder.create().show();
	}
	
	private void setupViews() {
		
		ArrayList<SettingView> views = new ArrayList<SettingView>();
		
		// _view is still 0 here because loadSettings runs afterwards. The scroll row therefore
		// shows when the stored view is not 0 and the OS code is below 11. A widget with no stored
		// view reads 1000, so it passes the first test.
		_showScroll = Preferences.getPreferences(_activity).get("WidgetView" + _widgetID, 1000) != _view 
				&& DueTodayApp.getOSCode() < 11;
		
		int [] names = new int [] {R.string.ListName, R.string.Filter, R.string.Sort, R.string.Scroll, R.string.openView};
		
		for (int i=0; i<names.length; i++) {
			
			// Each row's id is its index i, so skipping SCROLLING leaves a gap in the ids but not
			// in the positions.
			if (i != SCROLLING || _showScroll) {
				SettingView v = new SettingView();
				
				v.name = _activity.getString(names[i]);
				v.value = "";
				v.id = i;
				
				views.add(v);
			}
		}
		
		_views = new SettingView[views.size()];
		views.toArray(_views);
	}
	
	private String getSortString() {
		
		String[] sortingNames = _activity.getResources().getStringArray(R.array.sortArray);

		// Each sort value indexes sortArray and must be below its length; for 0, 1, 2 the summary
		// joins the first three names with commas.
		return sortingNames[_sortFirst] + ", " + sortingNames[_sortSecond] + ", " + sortingNames[_sortThird];
	}
	
	private class SettingView {
		public String name;
		public String value;
		public int id;
	}

}
