/*
 * Settings screen that loads its preferences from XML and attaches listeners to each entry. The
 * listeners keep each summary in step with the stored value and trigger side effects such as
 * rescheduling alarms, resetting sync state or raising the reapplyTheme flag. onCreate looks up
 * the shared preferences and widgets, then runs the setup helpers in a fixed order.
 * setupSyncService must run before setupFirstScreen, because enableSyncSettings sets _hotlist,
 * which decides whether the Hotlist page is offered. The activity result starts as a plain
 * RESULT_OK and is replaced by an Intent carrying SYNC_SERVICE once the service list changes,
 * while account signup runs its HTTP calls on a worker thread that reports back through a Handler
 * made on the UI thread.
 */
package com.meldeno.DueToday.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.TimePreference;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.ChangeLog;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Receivers.OverdueReceiver;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Sync;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class EditPreferences extends PreferenceActivity {
	/**
	 * Preference store fetched once in onCreate and shared by most listeners; writes made through
	 * it only persist after commit().
	 */
	Preferences _prefs;
	CheckBoxPreference _showDue;
	CheckBoxPreference _showYear;
	CheckBoxPreference _showStart;
	Fonts _fonts;
	CheckBoxPreference _syncChange;
	EditTextPreference _syncName;
	EditTextPreference _syncPass;
	/**
	 * True only when the selected sync service is the second entry of the SyncServices array;
	 * written by enableSyncSettings and read by setupFirstScreen, so the start-page list reflects
	 * the service chosen when the screen was built.
	 */
	boolean _hotlist;
	/**
	 * Service value captured while the screen is built; onSyncChange compares each new choice
	 * against it to tell whether a different service was really picked.
	 */
	String _prevService;
	
	/**
	 * Result extra naming the newly chosen service; an empty string tells the caller there is no
	 * new service to act on.
	 */
	public static final String SYNC_SERVICE = "SyncService";
	public static final String SYNC_TIME_CHANGED = "SyncTimeChanged";
	
	/**
	 * Receives the time picked in the dialog opened by the Overdue entry, with hourOfDay in 0–23.
	 * The time lives under separate hour and minute keys rather than in a widget value, so the
	 * summary must be refreshed here by hand.
	 */
	private OnTimeSetListener onSetOverdue = new OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			_prefs.put("OverdueHour", hourOfDay);
			_prefs.put("OverdueMinute", minute);
			_prefs.commit();
			// Update the pref
			DateTime dt = DateTime.encodeTime(hourOfDay, minute, 0, 0);
			DateFormat format = DateFormat.getTimeInstance();
			findPreference("Overdue").setSummary(format.format(dt.decode()));
			// Update the alarm
			if (_prefs.get("UseOverdue", true)) {
				OverdueReceiver.setup(EditPreferences.this);
			}
		}
	};
	
	/**
	 * Runs when a sync service is picked: it updates the dependent account fields and always
	 * returns true so the list stores the new value.
	 */
	private OnPreferenceChangeListener onSyncChange = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			enableSyncSettings((String)newValue);
			// Set the result data
			Intent intent = new Intent();
			// Three outcomes for the extra: the service held on entry gives "", the first
			// SyncServices entry gives "", and any other new service gives its own name. Example:
			// switching from the first entry to the third yields the third entry's name, and the
			// reset prompt also appears if the database already holds sync data.
			if (!_prevService.equals((String)newValue)) {
				// If the none service is selected permit reset the data.
				if (getResources().getStringArray(R.array.SyncServices)[0].equals((String)newValue))
					intent.putExtra(SYNC_SERVICE, "");
				else {
					// If there's existing sync data offer to reset it
					Database db = new Database(EditPreferences.this);
					// The database is opened only for this check and closed before any dialog is
					// shown.
					boolean hasSyncData = db.hasSyncData();
					db.close();
					if (hasSyncData)
						promptSyncReset();
					intent.putExtra(SYNC_SERVICE, (String)newValue);
				}
			}
			else
				intent.putExtra(SYNC_SERVICE, "");
			// Replaces the plain RESULT_OK set at the end of onCreate, so the caller receives the
			// extra whenever the service list has been changed at least once.
			setResult(RESULT_OK, intent);
			return true;
		}
	};
	
	/**
	 * Mirrors the chosen interval into the summary and writes it under SyncTime directly before
	 * rescheduling, because the list preference itself only persists the value after this listener
	 * returns true.
	 */
	private OnPreferenceChangeListener onSyncTimeChange = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String)newValue;
			Preferences prefs = Preferences.getPreferences(EditPreferences.this);
			preference.setSummary(value);
			prefs.put("SyncTime", (String)newValue);
			prefs.commit();
			// Update the alarm
			Sync.scheduleSync(EditPreferences.this);
			return true;
		}
	};
	
	/**
	 * Lets the SyncReset entry open the same confirmation used when switching services; returning
	 * false leaves the click to default handling.
	 */
	private OnPreferenceClickListener onPromptSyncReset = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			promptSyncReset();
			return false;
		}
	};
	
	/**
	 * Opens the signup dialog from the dtsignup entry, which enableSyncSettings enables only for
	 * the third sync service.
	 */
	private OnPreferenceClickListener onSignup = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			promptSignup();
			return false;
		}
	};

	/**
	 * Fetches preference objects by key, attaches listeners, then calls the setup helpers. Each
	 * key looked up here must exist in R.xml.preference, since the results are cast and used
	 * without null checks.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_prefs = Preferences.getPreferences(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		_fonts = new Fonts(this);
		// Register listeners that are non standard
		CheckBoxPreference useOverDue = (CheckBoxPreference)findPreference("UseOverdue");
		_syncName = (EditTextPreference)findPreference("SyncUser");
		_syncPass = (EditTextPreference)findPreference("SyncPass");
		_syncChange = (CheckBoxPreference)findPreference("SyncChange");
		_showDue = (CheckBoxPreference)findPreference("ShowDue");
		_showYear = (CheckBoxPreference)findPreference("ShowYear");
		_showStart = (CheckBoxPreference)findPreference("ShowStart");
		
		// Changing either the user name or the password blanks the saved sync account ID and
		// commits at once; the new text itself is stored by the preference after true is returned.
		_syncName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				_prefs.put("ToodleDoID", "");
				_prefs.commit();
				return true;
			}
		});
		_syncPass.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				_prefs.put("ToodleDoID", "");
				_prefs.commit();
				return true;
			}
		});
		Preference lists = findPreference("lists");
		lists.setOnPreferenceClickListener(listPreference);
		// In the lite build the whole overdue sub-screen is greyed out, so its alarm settings
		// cannot be opened.
		if (DueToday.isLite(this))
			((PreferenceScreen)findPreference("overduescreen")).setEnabled(false);
		// Add the version
		Preference ver = findPreference("Version");
		// Version text comes from the installed package; if the lookup throws, the exception is
		// swallowed and the entry keeps its XML summary. Disabling it makes the entry
		// display-only.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver.setSummary(info.versionName);
			ver.setEnabled(false);
		} catch (Exception e) {
		}
		// Turning overdue checks on schedules the alarm through OverdueReceiver, and turning them
		// off removes the repeating alarm; the checkbox stores its value once true is returned.
		useOverDue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean value = (Boolean)newValue;
				if (value) {
					// Setup the time
					OverdueReceiver.setup(EditPreferences.this);
				}
				else {
					// Remove the alarm
					AlarmService.removeRepeated(EditPreferences.this, OverdueReceiver.ACTION, OverdueReceiver.class);
				}
				return true;
			}
		});
		((PreferenceScreen)findPreference("Website")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Returning false from these link listeners lets the preference continue with its
			// default click handling after the intent is started.
			public boolean onPreferenceClick(Preference pref) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.vendor.example"));
				startActivity(i);
				return false;
			}
		});
		((PreferenceScreen)findPreference("Email")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
				// createChooser makes the system show the app picker for sending the mail each
				// time.
				startActivity(Intent.createChooser(i, getText(R.string.EmailChoose)));
				return false;
			}
		});
		((PreferenceScreen)findPreference("Twitter")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://twitter.com/vendor_example"));
				startActivity(i);
				return false;
			}
		});
		findPreference("whatsnew").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				ChangeLog cl = new ChangeLog();
				cl.show(EditPreferences.this, true);
				return false;
			}
		});
		findPreference("SyncReset").setOnPreferenceClickListener(onPromptSyncReset);
		// Start-date and year display depend on due dates being shown, so both follow the ShowDue
		// checkbox, first from its stored state here and then on each change.
		_showStart.setEnabled(_showDue.isChecked());
		_showDue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				_showStart.setEnabled((Boolean)newValue);
				_showYear.setEnabled((Boolean)newValue);
				return true;
			}
		});
		_showYear.setEnabled(_showDue.isChecked());
		
		// Order matters: setupSyncService runs enableSyncSettings, which sets _hotlist before
		// setupFirstScreen reads it.
		setupSyncService();
		setupFirstScreen();
		setupLanguages();
		setupTheme();
		setupFonts();
		setupPriorities();
		setupNext();
		setupPickerDay();
		setupReminderHour();
		setupOverdue();
		setupLEDs();
		setupSnooze();
		setupDateFormats();
		setupFutureTasks();
		setupLayout();
		// By default assume nothing to refresh.
		setResult(RESULT_OK);
	}

	/**
	 * Builds the start-page list. Entries are the page names, with Hotlist dropped unless _hotlist
	 * and the home page dropped unless UseDashboard. Entry values are a page's index in pages
	 * minus one, so the dashboard home is "-1". Example: no dashboard and no hotlist give nine
	 * entries, All through Complete plus Starred, valued "0" to "7" and "9".
	 */
	private void setupFirstScreen() {
		android.preference.ListPreference firstPage = (android.preference.ListPreference)findPreference("home");
		CharSequence[] pages = new CharSequence[]{
			getString(R.string.home),
			getString(R.string.FolderAll), 
			getString(R.string.FolderInbox), 
			getString(R.string.FolderToday),
			getString(R.string.FolderNext),
			getString(R.string.FolderFuture),
			getString(R.string.FolderProjects),
			getString(R.string.FolderContexts),
			getString(R.string.Complete),
			getString(R.string.Hotlist),
			getString(R.string.FolderStarred)};
		ArrayList<CharSequence> pageValues = new ArrayList<CharSequence>(Arrays.asList(pages));
		int home = Integer.parseInt(_prefs.get("home", "-1"));
		// start is 0 with the dashboard so that the value "-1" is offered, and 1 without it.
		int start = _prefs.get("UseDashboard", false) ? 0 : 1;
		int size = pages.length;
		// Update whether the hotlist is shown
		if (!_hotlist)
			pageValues.remove(9);
		// Index 9 is removed before index 0, so the Hotlist is still at position 9 when it is
		// taken out.
		if (!_prefs.get("UseDashboard", false))
			pageValues.remove(0);
		CharSequence[] finalPages = new CharSequence[pageValues.size()];
		pageValues.toArray(finalPages);
		firstPage.setEntries(finalPages);
		ArrayList<CharSequence> pageValues1 = new ArrayList<CharSequence>();
		// Skipping i == 9 unless _hotlist mirrors the entry removals above, keeping entries and
		// values aligned one to one.
		for (int i = start; i < size; i++) {
			if (i != 9 || _hotlist)
				pageValues1.add(Integer.toString(i - 1));
		}
		CharSequence[] values = new CharSequence[pageValues1.size()];
		pageValues1.toArray(values);
		firstPage.setEntryValues(values);
		// The stored value plus one indexes the full pages array, so the summary lookup is
		// unaffected by the removals above.
		// If no value selected default to the Today folder
		if (firstPage.getValue().equals("-1") && start == 1)
			firstPage.setValue("2");
		// The stored value is parsed as a number from -1 to 9, and pages[value + 1] gives its
		// label.
		firstPage.setSummary(pages[Integer.parseInt(firstPage.getValue()) + 1]);
		firstPage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(pages[Integer.parseInt((String)newValue) + 1]);
				return true;
			}
		});
	}

	/**
	 * Fills the sync section. The last sync shows as a long date plus short time, or as the Never
	 * string when SyncCompleted is 0. The current service and interval become their entries'
	 * summaries.
	 */
	private void setupSyncService() {
		android.preference.ListPreference syncService = (android.preference.ListPreference)findPreference("SyncService");
		android.preference.ListPreference syncTime = (android.preference.ListPreference)findPreference("SyncTime");
		Preference lastSync = findPreference("LastSyncTime");
		long time = _prefs.get("SyncCompleted", 0L);
		String lastSyncTime;
		if (time == 0)
			lastSyncTime = getString(R.string.Never);
		else {
			Date lastDate = new Date(time);
			DateFormat d = SimpleDateFormat.getDateInstance(DateFormat.LONG);
			lastSyncTime = d.format(lastDate);
			// Add the time too.
			d = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			lastSyncTime += " " + d.format(lastDate);
		}
		syncService.setOnPreferenceChangeListener(onSyncChange);
		// Remembered before any listener can change the service.
		_prevService = syncService.getValue();
		enableSyncSettings(syncService.getValue());
		syncService.setSummary(syncService.getValue());
		syncTime.setOnPreferenceChangeListener(onSyncTimeChange);
		syncTime.setSummary(syncTime.getValue());
		lastSync.setSummary(lastSyncTime);
		lastSync.setEnabled(false);
		findPreference("dtsignup").setOnPreferenceClickListener(onSignup);
	}

	/**
	 * Priority list whose values are array positions "0", "1" and so on. The stored default, or
	 * the layout default, is parsed and used directly as an index into the Priorities array for
	 * the summary.
	 */
	private void setupPriorities() {
		// Setup the default priority
		android.preference.ListPreference defPriority = (android.preference.ListPreference)findPreference("defPriority");
		CharSequence[] priorities = getResources().getStringArray(R.array.Priorities);
		int size = priorities.length;
		int priority = Integer.parseInt(_prefs.get("defPriority", PrefValues.TaskLayout.DEF_DEFAULTPRIORITY));
		defPriority.setEntries(priorities);
		CharSequence[] values = new CharSequence[size];
		for (int i = 0; i < size; i++)
			values[i] = Integer.toString(i);
		defPriority.setEntryValues(values);
		defPriority.setSummary(priorities[priority]);
		defPriority.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(priorities[Integer.parseInt((String)newValue)]);
				return true;
			}
		});
	}

	/**
	 * Language list with fixed native names and values "0" to "7"; the stored value must lie in
	 * that range for the summary lookup.
	 */
	private void setupLanguages() {
		android.preference.ListPreference language = (android.preference.ListPreference)findPreference("language");
		CharSequence[] languages = new CharSequence[] {"English","Česka","Deutsch","Español","Suomi","Français","русский язык","Nederlands"};
		int currentLanguage = Integer.parseInt(_prefs.get("language", "0"));
		int size = languages.length;
		language.setEntries(languages);
		CharSequence[] values = new CharSequence[size];
		for (int i = 0; i < size; i++)
			values[i] = Integer.toString(i);
		language.setEntryValues(values);
		language.setSummary(languages[currentLanguage]);
		language.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Set the new language
				DueTodayApp.setLanguage(EditPreferences.this, Integer.parseInt((String)newValue));
				// Show the new language
				preference.setSummary(languages[Integer.parseInt((String)newValue)]);
				// Raises the shared reapplyTheme flag, as the theme and checkbox-layout settings
				// do; the language itself is applied before the summary changes.
				DueTodayApp.reapplyTheme = true;
				return true;
			}
		});
	}

	private void setupNext() {
		// The text entered here is shown verbatim as the summary, both now and after each edit.
		EditTextPreference next = (EditTextPreference)findPreference("NextProjectTasks"); 
		next.setSummary(next.getText());
		next.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((String)newValue);
				return true;
			}
		});
	}
	
	private void setupTheme() {
		CheckBoxPreference lightTheme = (CheckBoxPreference)findPreference("AppTheme");
		// Build.VERSION.SDK is a string and is parsed, so the light theme defaults on from API
		// level 11; setDefaultValue only matters while no value has been stored.
		lightTheme.setDefaultValue(Integer.parseInt(Build.VERSION.SDK) >= 11);
		lightTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				DueTodayApp.reapplyTheme = true;
				return true;
			}
		});
	}

	/**
	 * Each of the eleven font keys shows its current size name, taken by index from FontSizes, and
	 * gets its own FontHandler that opens the size picker for that key.
	 */
	private void setupFonts() {
		String[] keys = new String[] {"fontLists", "fontListCount", "fontSubject", "fontContext", 
											"fontDate", "fontProject", "fontSummarySubject", "fontSummaryHeaders",
											"fontSummaryValues", "fontEditName", "fontEditValue"};
		String[] sizes = getResources().getStringArray(R.array.FontSizes);
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			Preference pref = findPreference(keys[i]);
			int fSize = _fonts.getSize(keys[i]);
			pref.setSummary(sizes[fSize]);
			pref.setOnPreferenceClickListener(new FontHandler(keys[i]));
		}
	}


	/**
	 * getDayNames fills the list before its stored value is used as an entry index, where 0 means
	 * system default and 1–7 a weekday.
	 */
	private void setupPickerDay() {
		android.preference.ListPreference pickerStart = (android.preference.ListPreference)findPreference("pickerStart");
		getDayNames(pickerStart);
		pickerStart.setSummary(pickerStart.getEntries()[Integer.parseInt(pickerStart.getValue())]);
		pickerStart.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				android.preference.ListPreference pref = (android.preference.ListPreference)preference;
				pref.setSummary(pref.getEntries()[Integer.parseInt((String)newValue)]);
				return true;
			}
		});
	}

	/**
	 * Summary shows the reminder time in the short locale format, built from the TimePreference's
	 * hour and minute.
	 */
	private void setupReminderHour() {
		final TimePreference reminder = (TimePreference)findPreference("ReminderHour");
		DateFormat dtFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		DateTime dt = DateTime.encodeTime(reminder.getHour(), reminder.getMinute(), 0, 0);
		reminder.setSummary(dtFormat.format(dt.decode()));
		reminder.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			// The summary is rebuilt from the preference's own hour and minute, not from newValue.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TimePreference reminder = (TimePreference)preference;
				DateFormat dtFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				DateTime dt = DateTime.encodeTime(reminder.getHour(), reminder.getMinute(), 0, 0);
				preference.setSummary(dtFormat.format(dt.decode()));
				return true;
			}
		});
	}

	/**
	 * The overdue time lives under OverdueHour and OverdueMinute with defaults 8 and 0, so a fresh
	 * install shows 8:00 in the default time format, which may include seconds.
	 */
	private void setupOverdue() {
		Preference overDue = findPreference("Overdue");
		DateFormat format = DateFormat.getTimeInstance();
		DateTime dt = DateTime.encodeTime(_prefs.get("OverdueHour", 8), _prefs.get("OverdueMinute", 0), 0, 0);
		overDue.setSummary(format.format(dt.decode()));
		overDue.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Preferences prefs = Preferences.getPreferences(EditPreferences.this);
				int hour = prefs.get("OverdueHour", 8);
				int min = prefs.get("OverdueMinute", 0);
				// The picker opens on the saved time in 12-hour mode, since the last argument is
				// false, and hands the choice to onSetOverdue; returning true marks the click as
				// handled.
				TimePickerDialog dlg = new TimePickerDialog(EditPreferences.this, onSetOverdue, hour, min, false);
				dlg.show();
				return true;
			}
		});
	}

	/**
	 * LED colours are stored as LEDColorValues entries, and the summary shows the LEDColors name
	 * at the same position, so the two arrays must match in length and order.
	 */
	private void setupLEDs() {
		android.preference.ListPreference reminder = (android.preference.ListPreference)findPreference("LED Color");
		android.preference.ListPreference overdue = (android.preference.ListPreference)findPreference("Overdue Color");
		final String[] colorNames = getResources().getStringArray(R.array.LEDColors);
		final String[] colorValues = getResources().getStringArray(R.array.LEDColorValues);
		String rValue = reminder.getValue();
		String oValue = overdue.getValue();
		final int vSize = colorValues.length;
		// One pass sets both summaries; a value that matches nothing leaves its summary unchanged.
		for (int i = 0; i < vSize; i++) {
			if (rValue.compareTo(colorValues[i]) == 0)
				reminder.setSummary(colorNames[i]);
			if (oValue != null && oValue.compareTo(colorValues[i]) == 0)
				overdue.setSummary(colorNames[i]);
		}
		reminder.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) { 
				android.preference.ListPreference pref = (android.preference.ListPreference)preference;
				for (int i = 0; i < vSize; i++) {
					if (((String)newValue).compareTo(colorValues[i]) == 0) {
						pref.setSummary(colorNames[i]);
						break;
					}
				}
				return true;
			}
		});
		// Both lists use the same colour arrays, so the overdue list reuses the reminder's
		// listener.
		overdue.setOnPreferenceChangeListener(reminder.getOnPreferenceChangeListener());
	}

	private void setupSnooze() {
		EditTextPreference snooze = (EditTextPreference)findPreference("SnoozeTime");
		// Summary is the stored text followed by the localized word for minutes, for example "10"
		// becomes "10 minutes".
		snooze.setSummary(String.format("%s %s", snooze.getText(), getString(R.string.minutes)));
		snooze.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format("%s %s", (String)newValue, getString(R.string.minutes)));
				return true;
			}
		});
	}

	/**
	 * Each pattern in DateFormats is rendered on the first of March of the current year, since
	 * MONTH 2 is March with zero-based months. The list therefore shows sample dates while storing
	 * the raw pattern as the value, and the summary uses the current pattern the same way.
	 */
	private void setupDateFormats() {
		android.preference.ListPreference formats = (android.preference.ListPreference)findPreference("LongDateFormat");
		final String[] dateFormats = getResources().getStringArray(R.array.DateFormats);
		final String[] formatted = new String[dateFormats.length];
		String currentFormat = formats.getValue();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, 2);
		for (int i= 0; i < dateFormats.length; i++)
			formatted[i] = new SimpleDateFormat(dateFormats[i]).format(c.getTime());
		formats.setSummary(new SimpleDateFormat(currentFormat).format(c.getTime()));
		formats.setEntries(formatted);
		formats.setEntryValues(dateFormats);
		formats.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String currentFormat = (String)newValue;
				Calendar c = Calendar.getInstance();
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.MONTH, 2);
				preference.setSummary(new SimpleDateFormat(currentFormat).format(c.getTime()));
				return true;
			}
		});
	}

	/**
	 * Options are stored as positions "0", "1" and so on; the stored value is parsed and used as
	 * an index into HideFutureTasksOpt for the summary.
	 */
	private void setupFutureTasks() {
		final android.preference.ListPreference hide = (android.preference.ListPreference)findPreference("HideFutureTasks");
		final String[] hideTimes = getResources().getStringArray(R.array.HideFutureTasksOpt);
		final String[] values = new String[hideTimes.length];
		for (int i = 0; i < hideTimes.length; i++)
			values[i] = Integer.toString(i);
		hide.setSummary(hideTimes[Integer.parseInt(hide.getValue())]);
		hide.setEntries(hideTimes);
		hide.setEntryValues(values);
		hide.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				hide.setSummary(hideTimes[Integer.parseInt((String)newValue)]);
				return true;
			}
		});
	}
	/**
	 * Moving the checkboxes to the left also raises the reapplyTheme flag.
	 */
	private void setupLayout() {
		CheckBoxPreference checksLeft = (CheckBoxPreference)findPreference("ChecksLeft");
		checksLeft.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DueTodayApp.reapplyTheme = true;
				return true;
			}
		});
	}
	
	/**
	 * Finds the position of value in SyncServices. Position 0 disables the account fields and
	 * interval, 1 titles the user field as an email address and sets _hotlist, and 2 enables the
	 * signup entry. A value not in the array gives -1, which counts as a service, so the fields
	 * stay enabled under the user-name title.
	 */
	private void enableSyncSettings(String value) {
		String[] entries = getResources().getStringArray(R.array.SyncServices);
		Preferences.getPreferences(this);
		int count = entries.length;
		int index = -1;
		for (int i = 0; i < count; i++) {
			if (value.equals(entries[i])) {
				index = i;
				break;
			}
		}
		_syncName.setEnabled(index != 0);
		_syncPass.setEnabled(index != 0);
		findPreference("SyncTime").setEnabled(index != 0);
		_syncChange.setEnabled(index != 0);
		_hotlist = index == 1;
		if (index != 0) {
			findPreference("SyncService").setSummary(value);
			if (index == 1)
				_syncName.setTitle(R.string.tdemail);
			else
				_syncName.setTitle(R.string.uname);
			// The edit dialog title follows the field title so both show the same label.
			_syncName.setDialogTitle(_syncName.getTitle());
		}
		else {
			findPreference("SyncService").setSummary(value);
			_syncName.setTitle(R.string.uname);
		}
		findPreference("dtsignup").setEnabled(index == 2);
	}

	/**
	 * Yes wipes local sync state through deleteSyncData; the No button has no listener and just
	 * closes the dialog.
	 */
	private void promptSyncReset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Warning);
		builder.setMessage(R.string.SyncResetPrompt);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteSyncData();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
		
	/**
	 * Signup form built from the dtsignup layout. Submit is a view inside that layout rather than
	 * a dialog button, so the dialog stays open when validation fails; its listener is attached
	 * after show().
	 */
	private void promptSignup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dtsignup, null);
		final EditText username = (EditText)view.findViewById(R.id.username);
		final EditText password = (EditText)view.findViewById(R.id.password);
		final EditText confirm = (EditText)view.findViewById(R.id.confirm);
		final EditText email = (EditText)view.findViewById(R.id.email);
		builder.setView(view);
		builder.setTitle("Due Today Signup");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signUpDT(dialog, username.getText().toString(), password.getText().toString(), 
										confirm.getText().toString(), email.getText().toString());
			}
		});
	}
	
	/**
	 * Bound to the UI thread's looper because signUpDT creates it there. The worker thread calls
	 * setResult, and handleMessage then runs where dialog and toast calls are allowed.
	 */
	private class DTSignUpHandler extends Handler {
		private static final String MESSAGE = "message";
		private static final String RESULT = "result";
		private AlertDialog _aDialog;
		private ProgressDialog _pDialog;
		
		public DTSignUpHandler(AlertDialog aDialog, ProgressDialog pDialog) {
			_aDialog = aDialog;
			_pDialog = pDialog;
		}
		
		/**
		 * Packs the outcome and message into a Bundle and queues it for handleMessage; called from
		 * the worker thread.
		 */
		public void setResult(boolean result, String message) {
			Message msg =  obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString(MESSAGE, message);
			bundle.putBoolean(RESULT, result);
			msg.setData(bundle);
			sendMessage(msg);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String text = bundle.getString(MESSAGE);
			boolean result = bundle.getBoolean(RESULT);
			// The progress dialog is always dismissed, while the signup dialog closes only on
			// success so the form can be corrected after a failure.
			_pDialog.dismiss();
			if (result)
				_aDialog.dismiss();
			Toast.makeText(EditPreferences.this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Performs signup in two HTTP steps off the UI thread, a username check and then account
	 * creation, reporting each handled outcome through the handler.
	 */
	private class DTSignUpThread extends Thread {
		private String _username;
		private String _password;
		private String _email;
		private DTSignUpHandler _handler;
		public DTSignUpThread(DTSignUpHandler handler, String username, String password, String email) {
			_handler = handler;
			_username = username;
			_password = password;
			_email = email;
		}
		
		@Override
		public void run() {
			// First check that the username is good
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// Base URL comes from DueTodaySignupUrl with a built-in default; the username is
				// URL-encoded as UTF-8 before being appended as a query parameter.
				URL url = new URI(_prefs.get("DueTodaySignupUrl", "https://www.vendor.example/sync/") + "checkUser.php5?username=" + URLEncoder.encode(_username, HTTP.UTF_8)).toURL();
				HttpGet httpGet = new HttpGet(url.toString());
				try {
					HttpResponse response = httpClient.execute(httpGet);
					String r = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					// The check passes only when the body is exactly "OK"; any other body is shown
					// to the user as the error text.
					if (!r.equals("OK")) {
						_handler.setResult(false, r);
						return;
					}
				} catch (Exception e) {
					_handler.setResult(false, e.getMessage());
					return;
				}
			} catch (URISyntaxException e) {
				_handler.setResult(false, "The username is not valid");
				return;
			} catch (MalformedURLException e) {
				_handler.setResult(false, "The username is not valid");
				return;
			} catch (UnsupportedEncodingException e) {
				_handler.setResult(false, "The username is not valid");
				return;
			}
			// Create the user
			values.add(new BasicNameValuePair("username", _username));
			values.add(new BasicNameValuePair("password", _password));
			values.add(new BasicNameValuePair("email", _email));
			values.add(new BasicNameValuePair("action", "create"));
			// The account is created by a form POST to users.php5 with action=create, reusing the
			// same client as the check.
			HttpPost httpPost = new HttpPost(_prefs.get("DueTodaySignupUrl", "https://www.vendor.example/sync/") + "users.php5");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
				HttpResponse response = httpClient.execute(httpPost);
				String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// Success is recognized by finding this sentence anywhere in the response body;
				// any other body is reported as a generic failure.
				if (result.indexOf("Your account has been created successfully") >= 0)
					_handler.setResult(true, "Your account has been created successfully");
				else
					_handler.setResult(false, "An error occurred while creating your account");
			} catch (Exception e) {
				_handler.setResult(false, e.getMessage());
			}
		}
	}
	
	/**
	 * Checks run in order: non-blank username, non-blank password, password equal to confirm,
	 * compared exactly without trimming, then non-blank email. The first failure shows a toast and
	 * sends nothing. Only when all pass is the progress dialog shown and the worker started.
	 */
	private void signUpDT(AlertDialog dialog, String username, String password, String confirm, String email) {
		if (username.trim().length() == 0) {
			Toast.makeText(this, "You must enter a username", Toast.LENGTH_LONG).show();
		}
		else if (password.trim().length() == 0) {
			Toast.makeText(this, "You must enter a password", Toast.LENGTH_LONG).show();
		}
		else if (!password.equals(confirm)) {
			Toast.makeText(this, "The passwords do not match", Toast.LENGTH_LONG).show();
		}
		else if (email.trim().length() == 0) {
			Toast.makeText(this, "You must enter an email address", Toast.LENGTH_LONG).show();
		} else {
			// Now call the web service
			ProgressDialog pDlg = ProgressDialog.show(this, "", getText(R.string.PleaseWait), true);
			DTSignUpThread thread = new DTSignUpThread(new DTSignUpHandler(dialog, pDlg), username, password, email);
			thread.start();
		}
	}
	
	/**
	 * Clears sync records in the database, then zeroes each listed sync timestamp and blanks both
	 * tokens in one commit; the LastSyncTime summary is reset to Never to match.
	 */
	private void deleteSyncData() {
		Preferences prefs = Preferences.getPreferences(this);
		Database db = new Database(this);
		db.clearSyncData();
		db.close();
		prefs.put("SyncCompleted", 0L);
		prefs.put("ToodleDoSyncFolders", 0L);
		prefs.put("ToodleDoSyncContexts", 0L);
		prefs.put("ToodleDoSyncTasks", 0L);
		prefs.put("ToodleDoSyncDelTasks", 0L);
		prefs.put("DueToday Sync Delete Tags", 0L);
		prefs.put("DueToday Sync Delete Team", 0L);
		prefs.put("DueToday Sync Delete Contexts", 0L);
		prefs.put("DueToday Sync Delete Projects", 0L);
		prefs.put("DueToday Sync Delete Tasks", 0L);
		prefs.put("DueToday Sync Tags", 0L);
		prefs.put("DueToday Sync Team", 0L);
		prefs.put("DueToday Sync Contexts", 0L);
		prefs.put("DueToday Sync Projects", 0L);
		prefs.put("DueToday Sync Tasks", 0L);
		prefs.put("DueToday Token", "");
		prefs.put("DueToday Token Time", 0L);
		prefs.put("ToodleDo Token", "");
		prefs.put("ToodleDo Token Time", 0L);
		prefs.commit();
		// Update the last sync date
		findPreference("LastSyncTime").setSummary(R.string.Never);
	}
	
	/**
	 * Single-choice list of FontSizes with the current size preselected; picking an item saves it
	 * through Fonts.setSize, updates that key's summary and closes the dialog.
	 */
	private void displayFontDialog(final String key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] sizes = getResources().getStringArray(R.array.FontSizes);
		int size = _fonts.getSize(key);
		builder.setSingleChoiceItems(sizes, size, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_fonts.setSize(key, which);
				findPreference(key).setSummary(sizes[which]);
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Fills a list with eight entries: the system default valued "0", then seven full localized
	 * weekday names from consecutive days after a fixed start day, valued "1" to "7".
	 */
	private void getDayNames(android.preference.ListPreference pref) {
		SimpleDateFormat format = new SimpleDateFormat("EEEE");
		Calendar cal = Calendar.getInstance();
		String[] names = new String[8];
		String[] values = new String[8];
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.YEAR, 2011);
		cal.set(Calendar.DATE, 1);
		names[0] = getString(R.string.SysDefault);
		values[0] = "0";
		for (int i = 0; i < 7; i++) {
			names[i + 1] = format.format(cal.getTime());
			values[i + 1] = Integer.toString(i + 1);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		pref.setEntries(names);
		pref.setEntryValues(values);
	}
	/**
	 * Warns once. It shows only when the sync service id is 1 and the warning flag is unset, and
	 * the flag is committed right after the dialog is shown.
	 */
	public static void warnAboutToodleDo(Context context) {
		Preferences prefs = Preferences.getPreferences(context);
		if (Sync.getServiceId(context) == 1 && !prefs.get("ToodleDoWarning", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.ToodleDoWarn));
			builder.setPositiveButton(R.string.done, null);
			AlertDialog dlg = builder.create();
			dlg.show();
			prefs.put("ToodleDoWarning", true);
			prefs.commit();
		}
	}
	/**
	 * Click listener bound to one font key, so each font entry opens the size dialog for its own
	 * key and consumes the click.
	 */
	private class FontHandler implements OnPreferenceClickListener {
		private String _key;
		public FontHandler(String key) {
			_key = key;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			displayFontDialog(_key);
			return true;
		}
	}
	
	/**
	 * ListPreference here is the activity class in this package started by the intent; the
	 * framework list preference is written fully qualified elsewhere, which keeps the two apart.
	 */
	private OnPreferenceClickListener listPreference = new OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(EditPreferences.this, ListPreference.class);
			startActivity(intent);
			return true;
		}
	};
}
