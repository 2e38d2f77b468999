/*
 * Builds and wires the app's settings screen from a preference resource, filling some list choices
 * at runtime (start page, default priority, first weekday) and attaching handlers for sync,
 * overdue alerts, fonts, theme and contact links. onCreate reads the last sync time, inflates the
 * screen, looks up each preference by key, hides or disables entries in the lite build, and then
 * registers listeners. Choosing a sync service goes through enableSyncSettings, which turns the
 * dependent sync options on or off, and through onSyncChange, which reports the chosen service to
 * the caller in the result Intent. Font entries each open a size picker stored through the shared
 * Fonts object.
 */
package com.meldeno.DueToday;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditPreferences extends PreferenceActivity {
	/**
	 * Result-Intent extra key; holds the newly chosen sync service name, or an empty string when
	 * there is nothing new to act on.
	 */
	public static final String SYNC_SERVICE = "SyncService";
	public static final String SYNC_TIME_CHANGED = "SyncTimeChanged";
	
    ListPreference _syncService;
    ListPreference _syncResolve;
    ListPreference _syncTime;
    ListPreference _pickerStart;
    EditTextPreference _syncName;
    EditTextPreference _syncPass;
    Preference _fullSync;
    CheckBoxPreference _syncChange;
	CheckBoxPreference _showDue;
	CheckBoxPreference _showYear;
	CheckBoxPreference _showStart;
	CheckBoxPreference _hotlist;
	CheckBoxPreference _lightTheme;
	/**
	 * Sync service value when the screen opened; onSyncChange compares each new choice against it.
	 */
	String _prevService;
	Fonts _fonts;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)	{
        Preferences prefs = Preferences.getPreferences(this);
        CharSequence[] pages;
        CharSequence[] priorities;
        String lastSync;
        long sync;
        
		// A stored value of 0 means no sync has completed; otherwise it is a millisecond
		// timestamp.
		sync = prefs.get("SyncCompleted", 0L);
		// Entry order matters: the loop further down gives these entries the values -1 through 8
		// by position.
		pages = 
			new CharSequence[] { getString(R.string.home), 
								getString(R.string.FolderAll), 
								getString(R.string.FolderInbox), 
								getString(R.string.FolderToday), 
								getString(R.string.FolderNext), 
								getString(R.string.FolderFuture), 
								getString(R.string.FolderProjects), 
								getString(R.string.FolderContexts), 
								getString(R.string.Complete),
								getString(R.string.Hotlist) };
		priorities = getResources().getStringArray(R.array.Priorities);
		
		// The summary is the locale's long date plus its short time, or the "Never" string when no
		// sync has been recorded.
		if (sync == 0) {
			lastSync = getString(R.string.Never);
		} else {
			Date date = new Date(sync);
			
			lastSync = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(date);
			lastSync += " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
		}
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		_fonts = new Fonts(this);
		
		Preference overDue = findPreference("Overdue");
        CheckBoxPreference useOverDue = (CheckBoxPreference) findPreference("UseOverdue");
		_syncService = (ListPreference) findPreference("SyncService");
        _syncName = (EditTextPreference) findPreference("SyncUser"); 
        _syncPass = (EditTextPreference) findPreference("SyncPass");
        _syncResolve = (ListPreference) findPreference("SyncResolve");
        _syncTime = (ListPreference) findPreference("SyncTime");
        _syncChange = (CheckBoxPreference) findPreference("SyncChange"); 
		ListPreference firstPage = (ListPreference) findPreference("home");
		ListPreference defPriority = (ListPreference) findPreference("defPriority");
		_fullSync = (Preference) findPreference("FullSync");
		_showDue = (CheckBoxPreference) findPreference("ShowDue");
		_showYear = (CheckBoxPreference) findPreference("ShowYear");
		_showStart = (CheckBoxPreference) findPreference("ShowStart");
		_pickerStart = (ListPreference) findPreference("pickerStart");
		_hotlist = (CheckBoxPreference) findPreference("ShowHotList");
		_lightTheme = (CheckBoxPreference) findPreference("AppTheme");
		PreferenceScreen lists = (PreferenceScreen) findPreference("lists");
		
		// The lite build drops the last two list views and greys out the whole overdue-alert
		// screen.
		if (DueToday.isLite(this)) {
			Preference view = findPreference("view9");
			lists.removePreference(view);
			view = findPreference("view10");
			lists.removePreference(view);
			PreferenceScreen overdue = (PreferenceScreen) findPreference("overduescreen");
			overdue.setEnabled(false);
		}
		
		Preference ver = (Preference) findPreference("Version");
		try {
			ver.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			ver.setEnabled(false);
		} catch (Exception e) {
			// should not ever get here.
		}
		
		// Opens a 12-hour time picker seeded with the stored overdue time, which defaults to 8:00.
		overDue.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		        Preferences prefs = Preferences.getPreferences(EditPreferences.this);
		        int hour, min;
				TimePickerDialog dlg;
				
				hour = prefs.get("OverdueHour", 8);
				min = prefs.get("OverdueMinute", 0);
				dlg = new TimePickerDialog(EditPreferences.this, onSetOverdue, hour, min, false);
				
				dlg.show();
				return true;
			}		
		});
		
        // Turning the option on schedules the repeating overdue alarm at once; turning it off
        // cancels it. Neither path waits for the value to be saved.
        useOverDue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean) newValue;
				
				if (value) {
					OverdueReceiver.setup(EditPreferences.this);
				} else {
					AlarmService.removeRepeated(EditPreferences.this, OverdueReceiver.ACTION, OverdueReceiver.class);
				}
				return true;
			}
		});
		
		PreferenceScreen website = (PreferenceScreen) findPreference("Website");
		website.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.vendor.example"));
				startActivity(i);
				return false;
			}
		});

		PreferenceScreen email = (PreferenceScreen) findPreference("Email");
		email.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain"); 
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
				startActivity(Intent.createChooser(i, getText(R.string.EmailChoose))); 
				return false;
			}
		});
		
		PreferenceScreen twitter = (PreferenceScreen) findPreference("Twitter");
		twitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://twitter.com/exampleuser"));
				startActivity(i);
				return false;
			}
		});
		
		Preference whatson = findPreference("whatsnew");
		whatson.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				ChangeLog cl = new ChangeLog();
				
				cl.show(EditPreferences.this);
				return false;
			}
		});
		
		// Zeroes the last-sync time and every per-type sync timestamp, commits them, and only then
		// starts a sync. Unlike deleteSyncData, it leaves the local sync data in the database
		// untouched.
		_fullSync.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Preferences prefs = Preferences.getPreferences(EditPreferences.this);
				
				prefs.put("SyncCompleted", 0L);
				prefs.put("ToodleDoSyncFolders", 0L);
				prefs.put("ToodleDoSyncContexts", 0L);
				prefs.put("ToodleDoSyncTasks", 0L);
				prefs.put("ToodleDoSyncDelTasks", 0L);
				prefs.commit();
								
				Sync.syncNow(EditPreferences.this);
				return false;
			}
			
		});
		
        _syncService.setOnPreferenceChangeListener(onSyncChange);
		_syncTime.setOnPreferenceChangeListener(onSyncTimeChange);
		// The summary shows the raw stored value; onSyncTimeChange keeps it current after later
		// edits.
		_syncTime.setSummary(_syncTime.getValue());
		_prevService = _syncService.getValue();
        // Brings the dependent sync options into line with the service already saved, before the
        // user changes anything.
        enableSyncSettings(_syncService.getValue());
        findPreference("SyncReset").setOnPreferenceClickListener(onPromptSyncReset);
		findPreference("LastSyncTime").setSummary(lastSync);
		findPreference("LastSyncTime").setEnabled(false);
		
		firstPage.setEntries(pages);
		int size = pages.length;
		CharSequence[] values = new CharSequence[size];
		
		// The stored value is the position minus one, so "home" saves "-1", the second entry saves
		// "0", and the last of the ten saves "8".
		for (int i = 0; i < size; ++i)
			values[i] = Integer.toString(i-1);
		
		firstPage.setEntryValues(values);
		
		defPriority.setEntries(priorities);
		size = priorities.length;
		values = new CharSequence[size];
		
		// Priorities keep their array position as their value, from "0" upward.
		for (int i = 0; i < size; ++i)
			values[i] = Integer.toString(i);
		
		defPriority.setEntryValues(values);
		
		// Both start date and year display depend on due dates being shown. They are set here for
		// the saved state, and the listener below updates them on each toggle.
		_showStart.setEnabled(_showDue.isChecked());
		
		_showDue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				_showStart.setEnabled((Boolean) newValue);
				_showYear.setEnabled((Boolean) newValue);
				return true;
			}
			
		});
		
		_showYear.setEnabled(_showDue.isChecked());
		getDayNames(_pickerStart);

		findPreference("fontLists").setOnPreferenceClickListener(new FontHandler("fontLists"));
		findPreference("fontListCount").setOnPreferenceClickListener(new FontHandler("fontListCount"));
		findPreference("fontSubject").setOnPreferenceClickListener(new FontHandler("fontSubject"));
		findPreference("fontContext").setOnPreferenceClickListener(new FontHandler("fontContext"));
		findPreference("fontDate").setOnPreferenceClickListener(new FontHandler("fontDate"));
		findPreference("fontProject").setOnPreferenceClickListener(new FontHandler("fontProject"));
		findPreference("fontSummarySubject").setOnPreferenceClickListener(new FontHandler("fontSummarySubject"));
		findPreference("fontSummaryHeaders").setOnPreferenceClickListener(new FontHandler("fontSummaryHeaders"));
		findPreference("fontSummaryValues").setOnPreferenceClickListener(new FontHandler("fontSummaryValues"));
		findPreference("fontEditName").setOnPreferenceClickListener(new FontHandler("fontEditName"));
		findPreference("fontEditValue").setOnPreferenceClickListener(new FontHandler("fontEditValue"));
		// The light theme defaults to on for API levels from Honeycomb up. VERSION.SDK is a
		// string, so it is parsed first.
		_lightTheme.setDefaultValue(Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB);
		_lightTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				Themes.setTheme();
				return true;
			}
		});
		
		// Sets a default OK result with no Intent, so the caller gets OK even when the sync
		// service is left unchanged.
		setResult(RESULT_OK);
	}
	
	/**
	 * Finds the position of value in the SyncServices array, or -1 when it is absent, and enables
	 * the sync options for every position except 0. For example, position 1 enables them all,
	 * including the hot list, and titles the user field with the e-mail label. Position 2 enables
	 * them except the hot list and uses the user-name label. Position 0 disables them and clears
	 * the service name from the summary.
	 */
	private void enableSyncSettings(String value) {
		String[] services = getResources().getStringArray(R.array.SyncServices);
		Preferences prefs = Preferences.getPreferences(this);
		int i, off = -1;
		int size = services.length;
		
		for (i = 0; i < size; ++i) {
			if (value.equals(services[i])) {
				off = i;
				break;
			}
		}
		
		_syncName.setEnabled(off != 0);
		_syncPass.setEnabled(off != 0);
		_syncResolve.setEnabled(off != 0);
		_syncTime.setEnabled(off != 0);
		_syncChange.setEnabled(off != 0);
		_fullSync.setEnabled(off != 0);
		
		_hotlist.setEnabled(off ==  1);
		
		// The hot-list description is applied only while the SyncHotList flag is false; otherwise
		// the existing summary is left alone.
		if (prefs.get("SyncHotList", false) == false)
			_hotlist.setSummary(R.string.hotlistDesc);
		
		if (off != 0) {
			_syncService.setSummary(getText(R.string.ServiceDesc) + "\n" + value);
			
			if (off == 1) {
				_syncName.setTitle(R.string.tdemail);
			} else {
				_syncName.setTitle(R.string.uname);
			}
			
			// Keeps the edit dialog's title the same as the field title just chosen.
			_syncName.setDialogTitle(_syncName.getTitle());
		} else {
			_syncService.setSummary(R.string.ServiceDesc);
			_syncName.setTitle(R.string.uname);
		}
	}
	
	/**
	 * Saves the picked overdue time, then reschedules the alarm only when overdue alerts are on.
	 * That setting defaults to true when it was never stored.
	 */
	private OnTimeSetListener onSetOverdue = new OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			Preferences prefs = Preferences.getPreferences(EditPreferences.this);
			
			prefs.put("OverdueHour", hour);
			prefs.put("OverdueMinute", minute);
			prefs.commit();
			
			if (prefs.get("UseOverdue", true))
				OverdueReceiver.setup(EditPreferences.this);
		}
	};
	
	/**
	 * Updates the dependent options, then replaces the activity result. The extra is empty when
	 * the choice matches the service the screen opened with, or when it is the first array entry.
	 * Otherwise it carries the new service name.
	 */
	private OnPreferenceChangeListener onSyncChange = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			enableSyncSettings((String) newValue);
			Intent intent = new Intent();
			
			if (!_prevService.equals((String) newValue)) {
				if (getResources().getStringArray(R.array.SyncServices)[0].equals((String) newValue))
					intent.putExtra(SYNC_SERVICE, "");
				else 
					intent.putExtra(SYNC_SERVICE, (String) newValue);
			} else {
				intent.putExtra(SYNC_SERVICE, "");
			}
			
			setResult(RESULT_OK, intent);
			return true;
		}
	};
	
	/**
	 * Commits the new time itself, before the listener returns true, so that Sync.scheduleSync,
	 * called right after, reads the new value rather than the old one.
	 */
	private OnPreferenceChangeListener onSyncTimeChange = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String time = ((String) newValue);
			Preferences prefs = Preferences.getPreferences(EditPreferences.this);
						
			preference.setSummary(time);
			prefs.put("SyncTime", (String) newValue);
			prefs.commit();
			Sync.scheduleSync(EditPreferences.this);
			
			return true;
		}
	};
	
	private OnPreferenceClickListener onPromptSyncReset = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			promptSyncReset();
			return false;
		}
		
	};
	
	/**
	 * Asks for confirmation before wiping sync data. Choosing "no" just closes the dialog.
	 */
	private void promptSyncReset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.Warning);
		builder.setMessage(R.string.SyncResetPrompt);
		builder.setPositiveButton(R.string.yes, new OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				deleteSyncData();
			}
		});
		
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
	
	/**
	 * Clears sync data in the database and closes it, then zeroes the same sync timestamps as a
	 * full sync. The "last sync" summary is reset to "Never" so the open screen matches.
	 */
	private void deleteSyncData()	{
        Preferences prefs = Preferences.getPreferences(this);
        Database db = new Database(this);
        
        db.clearSyncData();
        db.close();
        
		prefs.put("SyncCompleted", 0L);
		prefs.put("ToodleDoSyncFolders", 0L);
		prefs.put("ToodleDoSyncContexts", 0L);
		prefs.put("ToodleDoSyncTasks", 0L);
		prefs.put("ToodleDoSyncDelTasks", 0L);
		prefs.commit();
		
		findPreference("LastSyncTime").setSummary(R.string.Never);
	}	
	
	/**
	 * Shows the FontSizes choices with the current size for key preselected. Picking one stores
	 * its index through _fonts and closes the dialog at once.
	 */
	private void displayFontDialog(final String key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] sizes = getResources().getStringArray(R.array.FontSizes);
		int size = _fonts.getSize(key);
		
		builder.setSingleChoiceItems(sizes, size, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				_fonts.setSize(key, which);
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	/**
	 * Builds eight entries. Value "0" is the system default, and values "1" to "7" are the
	 * localized names of seven consecutive days starting from a fixed calendar day. Formatting
	 * real dates with the "EEEE" pattern gives names in the device's language.
	 */
	private void getDayNames(ListPreference pref) {
		SimpleDateFormat format = new SimpleDateFormat("EEEE");
		Calendar cal = Calendar.getInstance();
		String[] names = new String[8];
		String[] values = new String[8];
		
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.YEAR, 2011);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		names[0] = getString(R.string.SysDefault);
		values[0] = "0";
		
		for (int i = 0; i < 7; ++i) {
			names[i+1] = format.format(cal.getTime());
			values[i+1] = Integer.toString(i+1);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		pref.setEntries(names);
		pref.setEntryValues(values);
	}
	
	/**
	 * Click handler bound to one font preference key, so each font entry opens the size dialog for
	 * its own key.
	 */
	private class FontHandler implements OnPreferenceClickListener {
		
		private String _key;
		
		public FontHandler(String key){
			_key = key;
		}

		public boolean onPreferenceClick(Preference preference) {
			displayFontDialog(_key);
			return true;
		}
		
	}

}
