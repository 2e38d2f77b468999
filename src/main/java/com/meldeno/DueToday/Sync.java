/*
 * Runs a background sync against the chosen remote service and decides when it runs. Static
 * helpers read preferences to pick the service, check setup and connectivity, and set AlarmManager
 * alarms that fire AlarmReceiver, while syncNow starts this IntentService directly. onHandleIntent
 * builds a Synchronizer and drives it through start, doSync and finish, with an ongoing
 * notification shown meanwhile. Each failure leads either to a retry alarm or to an error
 * notification. A static flag, the step text and the completion listener are shared between the
 * static calls and the worker thread, and widgets and the listener are updated after each pass
 * that does not end in an exception.
 */
package com.meldeno.DueToday;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meldeno.DueToday.Activities.SyncError;
import com.meldeno.DueToday.Classes.NotificationBuilder;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Receivers.AlarmReceiver;
import com.meldeno.DueToday.ToodleDo.SyncToodleDo;

import java.net.SocketException;
import java.util.Date;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

public class Sync extends IntentService {
	/*
	 * Required to use IntentService
	 */
	public Sync() {
		// Names the IntentService's worker thread.
		super("SyncService");
	}

	/**
	 * Action for the recurring and retry alarms. sync() uses a different action, so its one-shot
	 * alarm is a separate PendingIntent, and cancelling one alarm leaves the other in place.
	 */
	public static final String SYNC_SCHEDULE = "TaskPro-SyncSchedule";

	/**
	 * Static so that the guards in sync and syncNow can read it. It is set just before a pass and
	 * cleared in the finally block, so a pass that throws still clears it.
	 */
	private static boolean _syncing = false;

	/**
	 * Single listener slot: setListener replaces any earlier listener, and null means nobody is
	 * told.
	 */
	private static OnComplete _onComplete = null;
	/**
	 * Last progress text passed to updateNotify, appended to error messages as "on step ...". It
	 * starts empty.
	 */
	private static String _step = "";

	private Database _db;
	private Synchronizer _sync;

	private final int NOTIFY_ID = 10000;
	private final int NOTIFY_ERROR_ID = 10001;

	/**
	 * Looks up the stored "SyncService" name in the SyncServices array without regard to case and
	 * returns its index. With no stored value it defaults to the first name, and a name that
	 * matches nothing also gives 0. For example, a value that matches the second entry gives 1,
	 * which onHandleIntent maps to SyncToodleDo.
	 */
	public static int getServiceId(Context cxt) {
		Preferences prefs = Preferences.getPreferences(cxt);
		String[] services = cxt.getResources().getStringArray(R.array.SyncServices);

		String service = prefs.get("SyncService", services[0]);

		int count = services.length;
		int serviceId = 0;				// default to first

		for (int i = 0 ; i < count ; i++) {
			if (services[i].toLowerCase().equals(service.toLowerCase())) {
				serviceId = i;
				break;
			}
		}
		return serviceId;
	}

	/**
	 * True only when there is an active network and it reports connected. No active network gives
	 * false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();

		return ((info != null) && (info.isConnected()));
	}

	/**
	 * Index 0 counts as not set up, so choosing the first entry of the array means no sync. The
	 * stored user and password must also both be non-empty.
	 */
	public static boolean isSetup(Context cxt) {
		int id = getServiceId(cxt);
		Preferences prefs = Preferences.getPreferences(cxt);

		return ((id != 0) && (prefs.get("SyncUser", "").length() > 0) && (prefs.get("SyncPass", "").length() > 0));
	}

	public static boolean isSyncing() {
		return _syncing;
	}

	public static void setListener(OnComplete onComplete) {
		_onComplete = onComplete;
	}

	/*
	 * Schedule a one-shot sync two minutes from now when syncing
	 * on change is enabled.
	 */
	public static void sync(Context cxt) {
		// Does nothing when no service is configured or when a pass is already running.
		if (!isSetup(cxt) || isSyncing())
			return;	

		Preferences prefs = Preferences.getPreferences(cxt);
		AlarmManager alarm = (AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(cxt, AlarmReceiver.class);

		// "SyncChange" defaults to true, so a missing preference still schedules the sync.
		boolean syncChange = prefs.get("SyncChange", true);

		// An interval of 0 also suppresses this change-triggered sync.
		if (syncChange && getSyncInterval(cxt) != 0) {
			intent.setAction("SyncService");

			PendingIntent pi = PendingIntent.getBroadcast(cxt, 0, intent, 0);
			// Cancelling first replaces any pending one-shot alarm, so each change moves the sync
			// to 120000 ms (2 minutes) after the latest change instead of stacking alarms.
			alarm.cancel(pi);

			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000, pi);
		}
	}

	/**
	 * Starts the service at once and skips the SyncChange and interval checks that sync() applies.
	 * The guards are the same as in sync().
	 */
	public static void syncNow(Context cxt) {
		if (isSetup(cxt) && !isSyncing()) {
			Intent intent = new Intent(cxt, Sync.class);
			cxt.startService(intent);
		}
	}

	/*
	 * Milliseconds forward to the next sync
	 */
	public static long getSyncInterval(Context cxt) {
		Preferences prefs = Preferences.getPreferences(cxt);

		/*
		 * Translate the value between choices and minutes between syncs
		 */
		int[] values = {60,120,240,480,0,30,15};
		String timeName;
		long time;

		String[] times = cxt.getResources().getStringArray(R.array.SyncTimes);
		int size = times.length;

		// The stored choice is matched against SyncTimes by exact string, and its index selects
		// the minutes from values. The default is the second choice, 120 minutes. Index 6 gives 15
		// minutes, and index 4 gives 0, which callers treat as no scheduled sync.
		timeName = prefs.get("SyncTime", times[1]);
		// If the stored text matches no entry, this 120-minute default stays.
		time = values[1];

		for (int i = 0 ; i < size ; i++) {
			if (times[i].equals(timeName)) {
				time = values[i];
				break;
			}				
		}

		// Converts minutes to milliseconds, e.g. 240 * 60000 = 14400000.
		time *= (1000 * 60);

		return time;
	}

	/**
	 * Always cancels the existing recurring alarm first, so when setup is gone or the interval is
	 * 0 the call only clears the schedule. Otherwise the first alarm fires one interval from now
	 * and then repeats every interval.
	 */
	public static void scheduleSync(Context cxt) {
		AlarmManager alarm = (AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(cxt, AlarmReceiver.class);
		intent.setAction(SYNC_SCHEDULE);

		PendingIntent pi = PendingIntent.getBroadcast(cxt, 0, intent, 0);
		alarm.cancel(pi);

		if (isSetup(cxt)) {
			long time = getSyncInterval(cxt);

			if (time != 0)
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pi);
		}
	}

	/*
	 * Reschedule a new sync
	 * Retry in 10 minutes and then repeat at the sync interval;
	 * with no interval set, fire once in 10 minutes
	 */
	private static void rescheduleSync(Context cxt) {
		AlarmManager alarm = (AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(cxt, AlarmReceiver.class);
		intent.setAction(Sync.SYNC_SCHEDULE);

		PendingIntent pi = PendingIntent.getBroadcast(cxt, 0, intent, 0);

		long time = (10 * 60 * 1000);
		long interval = getSyncInterval(cxt);
		// This is the same PendingIntent that scheduleSync uses, so the cancel replaces the
		// regular schedule with the retry schedule.
		alarm.cancel(pi);

        if (interval != 0)
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, interval, pi);
        else
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
	}

	/**
	 * Returns the same value as isSetup.
	 */
	public static boolean serverDoesRepeat(Context cxt) {
		return isSetup(cxt);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no connection the pass is skipped and no retry alarm is set; an alarm already set
		// by scheduleSync stays in place.
		if (!isConnected(this))
			return;

		Preferences prefs = Preferences.getPreferences(this);
		String[] services = getResources().getStringArray(R.array.SyncServices);

		// Opened for each pass and closed near the end of this method.
		_db = new Database(this);

		// Index 1 selects SyncToodleDo; any other index, including 0, uses SyncDueToday.
		switch (getServiceId(this)) {
		case 1 : 
			_sync = new SyncToodleDo(this);
			break;
		default :
			_sync = new SyncDueToday(this);
			break;
		}

		if (_sync == null)
			return;

		// Scheduled before the pass, so a retry set by rescheduleSync during it replaces this alarm.
		scheduleSync(this);
		_syncing = true;

		try {
			// Cancel errors from last sync if we try to sync again
			stopNotifySyncError();
			// The ongoing notification stays until stopNotify runs in the finally block.
			startNotify();

			try {
				Sync.updateNotify("Connecting to sync server");
				// When start returns false, the reason is read from getError. doSync and finish
				// run only after start returns true.
				if (_sync.start(this, _db)) {
					_sync.doSync();
					_sync.finish(_db);
					// "SyncCompleted" stores the finish time in epoch milliseconds and is written
					// only after a successful pass.
					prefs.put("SyncCompleted", new Date().getTime());
					prefs.commit();

				} else {
					// failure at beginning: connection problems are retried later
					if (_sync.getError().contains("java.net.SocketException") || 
							_sync.getError().contains("org.apache.http.conn.HttpHostConnectException") || 
							_sync.getError().contains("org.apache.http.conn.ConnectTimeoutException") || 
							_sync.getError().contains("ETIMEDOUT") || _sync.getError().contains("ECONNRESET") ||
							_sync.getError().contains("500 Internal Server Error") ||
							_sync.getError().toLowerCase().contains("invalid key")) 
						rescheduleSync(this);
					else 
						notifySyncError(services[Sync.getServiceId(this)] + "\n\n" + _sync.getError(), "", true);
				}
			} catch (InvalidLogin e) {
				// Bad credentials are reported, not retried. showError is false, so tapping the
				// notification opens no error screen.
				notifySyncError(services[Sync.getServiceId(this)] + "\n\n" + e.getMessage(), "", false);

			} catch (Sync.ExcessiveUsageException e) {
				// Quota and token exceptions are retried in 10 minutes instead of being reported.
				rescheduleSync(this);

			} catch (Sync.ExcessiveTokens e) {
				rescheduleSync(this);

			} catch (SSLPeerUnverifiedException e) {
				// A failed certificate check, and below it a malformed JSON reply, is also retried
				// rather than reported.
				rescheduleSync(this);
				
			} catch (JSONException e) {
				rescheduleSync(this);

			} catch (SyncException e) {
				// Reported without a stack trace and without the error screen.
				notifySyncError(services[Sync.getServiceId(this)] + "\n\n" + e.getMessage(), "", false);
				
			} catch (HttpHostConnectException e) {
				rescheduleSync(this);
				
			} catch (ConnectTimeoutException e) {
				rescheduleSync(this);
				
			} catch (java.net.SocketException e) {
				// A socket timeout (ETIMEDOUT in the message) is reported with its stack trace.
				// Any other socket failure, including one with a null message, is retried.
				if (e.getMessage() != null && e.getMessage().indexOf("ETIMEDOUT") != -1)
					notifySyncError(e.toString(), Log.getStackTraceString(e), true);
				else
					rescheduleSync(this);
					
			} catch (Exception e) {
				String msg = e.toString();
				
				// Other exceptions are sorted by their text. The same markers as the start-failure
				// check, minus SocketException and "invalid key", lead to a retry; anything else
				// is reported with its trace.
				if (msg.indexOf("org.apache.http.conn.HttpHostConnectException") != -1 || 
						msg.indexOf("org.apache.http.conn.ConnectTimeoutException") != -1 ||
						msg.indexOf("ETIMEDOUT") != -1 || msg.indexOf("ECONNRESET") != -1 ||
						msg.indexOf("500 Internal Server Error") != -1)
					rescheduleSync(this);
					
				else
					notifySyncError(services[Sync.getServiceId(this)] + "\n\n" + e.toString(), Log.getStackTraceString(e), true);
			}

		} finally {
			// Runs on every path, so the ongoing notification is removed and the flag cleared even
			// when a runtime exception escapes.
			stopNotify();
			_syncing = false;
		}

		// Reached after each pass that did not end in an exception, whether it succeeded or not.
		Widget.updateAllWidgets(this, false);

		// sendComplete posts to the listener's Handler, so onComplete runs on the thread that
		// created the listener, not on this worker thread.
		if (_onComplete != null)
			_onComplete.sendComplete();

		_db.close();

		this.stopSelf();
	}

	/**
	 * Shows the in-progress notification under NOTIFY_ID. Its PendingIntent wraps an empty Intent
	 * with no target, and setNoClear keeps the user from dismissing it.
	 */
	private void startNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationBuilder builder = new NotificationBuilder(this);

        Intent intent = new Intent();
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);

        @SuppressWarnings("deprecation")
		Notification notify = builder
                .setSmallIcon(android.R.drawable.stat_notify_sync).setTickerText(getString(R.string.SyncNotify))
                .setContentTitle(getString(R.string.SyncNotify)).setContentText("").setNoClear(true)
                .setLights(0, 0, 0).build(pi);

        nm.notify(NOTIFY_ID, notify);
	}

	/**
	 * Static so that synchronizers can report progress from anywhere. The text is only stored: it
	 * shows up in error messages, not in the ongoing notification.
	 */
	public static void updateNotify(String msg) {
		_step = msg;
	}

	private void notifySyncError(String msg, String stack, boolean showError) {
		// A message that mentions UnknownHostException produces no notification at all.
		if (msg.indexOf("java.net.UnknownHostException") == -1) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationBuilder builder = new NotificationBuilder(this);

			Intent intent = new Intent(this, SyncError.class);
			// Appends the step text that was current when the error happened.
			intent.putExtra("DueToday.SyncError", msg + " on step " + _step);
			intent.putExtra("DueToday.SyncError.Trace", stack);
			intent.setAction(Intent.ACTION_VIEW);

			// When showError is false a blank Intent is used, so the notification shows the
			// message but opens no SyncError screen.
			PendingIntent pi = PendingIntent.getActivity(this, 0, (showError ? intent : new Intent()), 0);

			@SuppressWarnings("deprecation")
			Notification notify = builder
					.setSmallIcon(android.R.drawable.stat_notify_error).setTickerText(getString(R.string.syncerror))
					.setContentTitle(getString(R.string.syncerror)).setContentText(msg)
					.setLights(Color.RED, 300, 1000).setAutoCancel(true).useDefaultSound().build(pi);

			// Reusing NOTIFY_ERROR_ID replaces any earlier error notification. stopNotifySyncError
			// clears it at the start of the next pass.
			nm.notify(NOTIFY_ERROR_ID, notify);
		}
	}

	private void stopNotifySyncError() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_ERROR_ID);
	}

	private void stopNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_ID);
	}

	/**
	 * The only checked exception among these. onHandleIntent reports it to the user.
	 */
	public static class SyncException extends Exception {
		public SyncException(String msg) {
			super (msg);
		}
	}

	/**
	 * A runtime exception, so it can be thrown without being declared. onHandleIntent retries on
	 * it, as it does for ExcessiveTokens.
	 */
	public static class ExcessiveUsageException extends RuntimeException {
		public ExcessiveUsageException() {
			super("");
		}
	}

	public static class ExcessiveTokens extends RuntimeException {
		public ExcessiveTokens() {
			super("");
		}
	}

	/**
	 * Its fixed message becomes the text of the error notification.
	 */
	public static class InvalidLogin extends RuntimeException {
		public InvalidLogin() {
			super ("Invalid username or password");
		}
	}

	/**
	 * Create subclasses on the thread whose Looper should run onComplete. The Handler takes the
	 * Looper of the thread that builds this object.
	 */
	public abstract static class OnComplete {
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				onComplete();
			}
		};

		public void sendComplete(){
			handler.sendEmptyMessage(0);
		}

		abstract public void onComplete();
	}
}
