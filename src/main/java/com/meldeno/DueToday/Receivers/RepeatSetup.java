/*
 * Processes repeating tasks when its daily broadcast fires, then refreshes the widgets and tells
 * the registered listener, if there is one, that the date changed.
 */
package com.meldeno.DueToday.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Widget;

import java.util.ArrayList;

public class RepeatSetup extends BroadcastReceiver {
	public static final String ACTION = "ParseRepeats";
	/**
	 * Only one listener is kept; setListener replaces it, and null turns the callback off.
	 */
	private static OnDateChange onDateChange = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		handleRepeats(context);
		Widget.updateAllWidgets(context, false);
		
		if (onDateChange != null) {
			onDateChange.sendDateChange();
		}
	}
	
	public static void handleRepeats(Context context) {
		Database db = new Database(context);
		// Only undeleted tasks with repeat set and repeated still 0 are passed to handleRepeat.
		ArrayList<Task> tasks = db.fetchTasks("(`repeat`=1) AND (`repeated`=0) AND (`deleted`=0)");
		Task t;
		
		for (int i = 0; i < tasks.size(); i++) {
			t = tasks.get(i);
			t.handleRepeat(false, db);
		}
		
		db.close();
	}
	
	public static void setListener(OnDateChange onStorageChange) {
		onDateChange = onStorageChange;	
	}
	
	public static abstract class OnDateChange {
		/**
		 * Created without a Looper, the Handler binds to the thread that constructs the
		 * OnDateChange, so that thread needs a Looper. sendDateChange may be called from any
		 * thread, and onDateChange then runs on the constructing thread.
		 */
		private Handler _handler = new Handler() {
		    @Override
		    public void handleMessage(Message message) {
		    	onDateChange();
		    }
		};
		
		public void sendDateChange() {
			_handler.sendEmptyMessage(0);
		}
		
		public abstract void onDateChange();
	}
}
