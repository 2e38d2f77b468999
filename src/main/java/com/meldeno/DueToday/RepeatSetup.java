package com.meldeno.DueToday;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Setup repeat tasks
 */
public class RepeatSetup extends BroadcastReceiver {
	public static final String ACTION = "ParseRepeats";

	/**
	 * The Handler binds to the thread that creates this listener, so onDateChange runs there and
	 * not in the receiver.
	 */
	public abstract static class OnDateChange {
		private Handler _handler = new Handler() {
			@Override
			public void handleMessage (Message msg) {
				onDateChange();
			}
		};
		
		public void sendDateChange() {
			_handler.sendEmptyMessage(0);
		}
		
		public abstract void onDateChange();
		
	}
	
	/**
	 * What to do when a date changes
	 */
	private static OnDateChange onDateChange = null;
	
	
	@Override
	public void onReceive(android.content.Context context, Intent intent) {
		// Repeats are processed before the widgets refresh, so the widgets see the new tasks.
		handleRepeats(context);
		Widget.updateAllWidgets(context, false);
		if (onDateChange != null) {
			onDateChange.sendDateChange();
		}
	}
	
	/**
	 * Handle the repeats, going through each task in the database that 
	 * has a repeat setup
	 * @param context
	 */
	public static void handleRepeats(android.content.Context context) {
		Database db = new Database(context);
		
		// Only tasks with repeat set and repeated clear are selected.
		ArrayList<Task> tasks = db.fetchTasks("(`repeat`=1) AND (`repeated`=0)");
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).handleRepeat(false, db);
		}
		
		db.close();
	}

	/**
	 * There is one static slot. A new listener replaces the old one, and null stops notifications.
	 */
	public static void setListener(OnDateChange listener) {
		onDateChange = listener;
	}

}
