/*
 * Backs the settings list for one home-screen widget's appearance: up to seven on/off options and
 * three font-size choices. Values are read from preference keys made of a setting name plus the
 * widget ID, then edited in memory only. Each edit (a row tap, a checkbox tap or a size picked in
 * a dialog) rebuilds the row value strings, refreshes the list and sends a full snapshot to
 * WidgetPreview.update. Nothing is saved until commitSettings runs. The constructor must build
 * _views before loading, because updateSettingStrings walks _views.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldeno.DueToday.Classes.WidgetPreview;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class WidgetAppearanceAdapter extends BaseAdapter
{
	private Activity _activity;
	/**
	 * Kept as a string so it can be appended to preference key names, e.g. widget 42 reads
	 * "WidgetColor42".
	 */
	private String _widgetID;
	/**
	 * Rows in display order; the old style row may be left out, so an array index need not equal
	 * the setting id, and rows carry their id instead.
	 */
	private AppearanceView[] _views;
	private boolean _whiteBk;
	private boolean _hideBkgnd;
	private boolean _hideHeader;
	private boolean _showDue;
	private boolean _showProjects;
	private boolean _showLists;
	private boolean _oldStyle;
	/**
	 * Font sizes are dialog positions and are shown as FontSizes[2 + size], so size 0 shows the
	 * third entry of that array.
	 */
	private int _subjectSize;
	private int _dateSize;
	private int _projectSize;
	
	/**
	 * Setting ids; each equals the index into the names and useCheck arrays in setupViews and is
	 * stored as the row and checkbox tag so the listeners know which setting was hit.
	 */
	private static final int BACKGROUND_COLOR = 0;
	private static final int HIDE_BACKGROUND = 1;
	private static final int HIDE_HEADER = 2;
	private static final int OLD_STYLE = 3;
	private static final int SHOW_DUEDATE = 4;
	private static final int SHOW_PROJECTS = 5;
	private static final int SHOW_LISTNAME = 6;
	private static final int SUBJECT_FONT = 7;
	private static final int DATE_FONT = 8;
	private static final int PROJECT_FONT = 9;

	/**
	 * Listener on alternate button click to change setting value
	 */
	private View.OnClickListener onValueChange = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Tag set in getView. For the font ids the field changes only later, in the dialog
			// callback, which repeats the refresh below once the new size is known.
			Integer tag = (Integer)v.getTag();
			switch(tag) {
			case BACKGROUND_COLOR:
				_whiteBk = !_whiteBk;
				break;
			case HIDE_BACKGROUND:
				_hideBkgnd = !_hideBkgnd;
				break;
			case HIDE_HEADER:
				_hideHeader = !_hideHeader;
				break;
			case OLD_STYLE:
				_oldStyle = !_oldStyle;
				break;
			case SHOW_DUEDATE:
				_showDue = !_showDue;
				break;
			case SHOW_PROJECTS:
				_showProjects = !_showProjects;
				break;
			case SHOW_LISTNAME:
				_showLists = !_showLists;
				break;
				
			case SUBJECT_FONT:
				displayFontDialog(_subjectSize, new OnFontSelected() {
					@Override
					public void fontSize(int size) {
						_subjectSize = size;
					}
				});
				break;
			case DATE_FONT:
				displayFontDialog(_dateSize, new OnFontSelected() {
					@Override
					public void fontSize(int size) {
						_dateSize = size;
					}
				});
				break;
			case PROJECT_FONT:
				displayFontDialog(_projectSize, new OnFontSelected() {
					@Override
					public void fontSize(int size) {
						_projectSize = size;
					}
				});
				break;
			}
			updateSettingStrings();
			notifyDataSetChanged();
			
			callListener();
		}
	};
	
	/**
	 * Listener for the checkbox control
	 */
	private View.OnClickListener onCheckChange = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// The first two ids copy the box state and the rest flip their field; both give the
			// same value while the field matched the box before the tap, which getView sets. Font
			// rows hide their checkbox, so they have no case here.
			Integer tag = (Integer)v.getTag();
			CheckBox check = (CheckBox)v;
			switch(tag) {
			case BACKGROUND_COLOR:
				_whiteBk = check.isChecked();
				break;
			case HIDE_BACKGROUND:
				_hideBkgnd = check.isChecked();
				break;
			case HIDE_HEADER:
				_hideHeader = !_hideHeader;
				break;
			case OLD_STYLE:
				_oldStyle = !_oldStyle;
				break;
			case SHOW_DUEDATE:
				_showDue = !_showDue;
				break;
			case SHOW_PROJECTS:
				_showProjects = !_showProjects;
				break;
			case SHOW_LISTNAME:
				_showLists = !_showLists;
				break;
			}
			updateSettingStrings();
			notifyDataSetChanged();
			
			callListener();
		}
	};
	
	/**
	 * Define a view in the settings list
	 */
	private class AppearanceView
	{
		public int id;
		public String name;
		public String value;
		public boolean useCheck;
		
		/**
		 * setupViews fills id, name and useCheck; updateSettingStrings fills value.
		 */
		AppearanceView()
		{
		}
	}
	
	/**
	 * Create a new adapter for the widget appearance settings
	 * @param activity Activity context
	 * @param widgetID The widget ID
	 */
	public WidgetAppearanceAdapter(Activity activity, int widgetID)
	{
		super();
		
		_activity = activity;
		_widgetID = Integer.toString(widgetID);
		
		// setupViews must run first: loadSettings ends in updateSettingStrings, which iterates
		// _views.
		setupViews();
		loadSettings();
		
		// Sends the loaded values so the preview matches the stored settings as soon as the
		// adapter exists.
		callListener();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return _views.length;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Rows are identified by the view tags rather than by item or id, so these are not used by
		// the listeners.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppearanceView aView = _views[position];
		
		// Listeners are attached only to newly inflated rows; a recycled row keeps them, and its
		// tags are reset below because it may have shown another setting.
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.widget_settings_item, null);
			convertView.setOnClickListener(onValueChange);
			convertView.findViewById(R.id.settingOn).setOnClickListener(onCheckChange);
		}
		
		TextView settingName = (TextView)convertView.findViewById(R.id.settingName);
		TextView settingValue = (TextView)convertView.findViewById(R.id.settingValue);
		CheckBox settingOn = (CheckBox)convertView.findViewById(R.id.settingOn);
		
		settingName.setText(aView.name);
		settingValue.setText(aView.value);
		
		switch(aView.id) {
		case BACKGROUND_COLOR:
			settingOn.setChecked(_whiteBk);
			break;
		case HIDE_BACKGROUND:
			settingOn.setChecked(_hideBkgnd);
			break;
		case HIDE_HEADER:
			settingOn.setChecked(_hideHeader);
			break;
		case OLD_STYLE:
			settingOn.setChecked(_oldStyle);
			break;
		case SHOW_DUEDATE:
			settingOn.setChecked(_showDue);
			break;
		case SHOW_PROJECTS:
			settingOn.setChecked(_showProjects);
			break;
		case SHOW_LISTNAME:
			settingOn.setChecked(_showLists);
			break;
		}
		
		// Only the font rows get a non-empty value, so the value text shows just for them.
		settingValue.setVisibility(aView.value.length() <= 0 ? View.GONE : View.VISIBLE);
		// The checkbox shows only for the seven toggle settings, per the useCheck table.
		settingOn.setVisibility(aView.useCheck ? View.VISIBLE : View.GONE);
		
		Fonts.setTypeface(settingName, 0);
		Fonts.setTypeface(settingValue, 0);
		
		// The row tag drives onValueChange and the checkbox tag drives onCheckChange.
		convertView.setTag(Integer.valueOf(aView.id));
		settingOn.setTag(Integer.valueOf(aView.id));
		
		return convertView;
	}
	
	/**
	 * Write the settings to the preferences
	 */
	public void commitSettings()
	{
		Preferences prefs = Preferences.getPreferences(_activity);
		
		// The white background flag is stored as the int 1 or 0, unlike the other flags;
		// loadSettings turns it back into a boolean by comparing with 1.
		prefs.put("WidgetColor"+_widgetID, _whiteBk ? 1 : 0);
		prefs.put("WidgetBackground"+_widgetID, _hideBkgnd);
		prefs.put("WidgetHideHeader"+_widgetID, _hideHeader);
		prefs.put("WidgetDue"+_widgetID,  _showDue);
		prefs.put("WidgetShowProjects"+_widgetID,  _showProjects);
		prefs.put("WidgetShowName"+_widgetID, _showLists);
		prefs.put("WidgetSubjectFont"+_widgetID, _subjectSize);
		prefs.put("WidgetDateFont"+_widgetID, _dateSize);
		prefs.put("WidgetProjectFont"+_widgetID, _projectSize);
		prefs.put("WidgetOldStyle"+_widgetID, _oldStyle);
		
		prefs.commit();
	}

	/**
	 * Re-sends the current in-memory values to the preview without changing or saving anything.
	 */
	public void updatePreview()
	{
		callListener();
	}
	
	/**
	 * Set up the views that will be shown in the list
	 */
	private void setupViews()
	{
		ArrayList<AppearanceView> views = new ArrayList<AppearanceView>();
		int[] names = {R.string.whitewidget, // BACKGROUND_COLOR
				   	   R.string.hideBkgnd, 	 // HIDE_BACKGROUND
				   	   R.string.HideHeader,  // HIDE_HEADER
				   	   R.string.oldStyle,	 // OLD_STYLE
				   	   R.string.showdue,	 // SHOW_DUEDATE
				   	   R.string.ShowProjects,// SHOW_PROJECTS
				   	   R.string.ListName,    // SHOW_LISTNAME
				   	   R.string.subjectFont, // SUBJECT_FONT
				   	   R.string.dateFont,    // DATE_FONT
				   	   R.string.projectFont }; // PROJECT_FONT
		
		/* Enable the checkbox for the first 7 items */
		boolean[] useCheck = { true, true, true, true, true, true, true, false, false, false };
		
		// The old style row is offered only when "WidgetView" for this widget reads 1000, which is
		// also the value returned when nothing is stored.
		boolean doOldStyle = false;
		Preferences prefs = Preferences.getPreferences(_activity);
		if (prefs.get("WidgetView"+_widgetID, 1000) == 1000) {
			doOldStyle = true;
		}
		
		for(int item=0; item < names.length; item++) {
			AppearanceView appView = new AppearanceView();
			/* Show the old style option only when no widget view has been stored */
			if ((item == 3) && !doOldStyle) {
				continue;
			}
			appView.name = _activity.getString(names[item]);
			appView.id = item;
			appView.useCheck = useCheck[item];
			views.add(appView);
		}
		
		_views = new AppearanceView[views.size()];
		views.toArray(_views);
	}
	
	/**
	 * Load the settings from the preferences and set up the UI
	 */
	private void loadSettings()
	{
		Preferences prefs = Preferences.getPreferences(_activity);
		// Defaults when nothing is stored: due date shown, every other flag off, every font size
		// 0.
		_whiteBk = prefs.get("WidgetColor"+_widgetID, 0) == 1;
		_hideBkgnd = prefs.get("WidgetBackground"+_widgetID,  false);
		_hideHeader = prefs.get("WidgetHideHeader"+_widgetID,  false);
		_showDue = prefs.get("WidgetDue"+_widgetID, true);
		_showProjects = prefs.get("WidgetShowProjects"+_widgetID, false);
		_showLists = prefs.get("WidgetShowName"+_widgetID, false);
		_subjectSize = prefs.get("WidgetSubjectFont"+_widgetID, 0);
		_dateSize =  prefs.get("WidgetDateFont"+_widgetID, 0);
		_projectSize = prefs.get("WidgetProjectFont"+_widgetID, 0);
		_oldStyle = prefs.get("WidgetOldStyle"+_widgetID, false);
		
		updateSettingStrings();
	}
	
	/**
	 * Build the strings displayed for the settings and available options
	 */
	private void updateSettingStrings()
	{
		String[] fontSizes = _activity.getResources().getStringArray(R.array.FontSizes);
		for(AppearanceView view : _views) {
			switch(view.id) {
			case SUBJECT_FONT:
				// Adds 2 to skip the first two entries of FontSizes; for example _subjectSize 1
				// displays fontSizes[3], matching the second choice in the font dialog.
				view.value = fontSizes[2 + _subjectSize];
				break;
				
			case DATE_FONT:
				view.value = fontSizes[2 + _dateSize];
				break;
				
			case PROJECT_FONT:
				view.value = fontSizes[2 + _projectSize];
				break;
				
			default:
				view.value = "";
			}
		}
	}

	private interface OnFontSelected
	{
		public void fontSize(int size);
	}
	
	/**
	 * Present a dialog to pick the font size
	 */
	private void displayFontDialog(int size, final OnFontSelected listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		String[] sizesStr = _activity.getResources().getStringArray(R.array.FontSizes);
		ArrayList<String> widgetSizes = new ArrayList<String>();
		
		// Starts at index 2 so that dialog position 0 is the same entry updateSettingStrings shows
		// for size 0.
		for (int i=2; i < sizesStr.length; i++) {
			widgetSizes.add(sizesStr[i]);
		}
		String[] sizes = new String[widgetSizes.size()];
		widgetSizes.toArray(sizes);

		// The current size preselects its entry; the chosen position is passed straight to the
		// listener as the new size value.
		builder.setSingleChoiceItems(sizes, size, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener sets the matching size field; the refresh that follows then shows
				// the new size string and updates the preview.
				if (listener != null) {
					listener.fontSize(which);
				}
				dialog.dismiss();
				
				updateSettingStrings();
				notifyDataSetChanged();
				
				callListener();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Temporarily update the settings and send them to the listener for update
	 */
	private void callListener()
	{
		// A new snapshot is built on every call from the in-memory fields; the preferences are not
		// read or written here.
		WidgetPreview.Settings settings = new WidgetPreview.Settings();
		settings.dueDateSize = _dateSize;
		settings.hideBackground = _hideBkgnd;
		settings.hideHeader = _hideHeader;
		settings.projectSize = _projectSize;
		settings.showDueDate = _showDue;
		settings.showList = _showLists;
		settings.showProjects = _showProjects;
		settings.subjectSize = _subjectSize;
		settings.whiteBackground = _whiteBk;
		settings.oldStyle = _oldStyle;
		
		WidgetPreview.update(settings);
	}
}
