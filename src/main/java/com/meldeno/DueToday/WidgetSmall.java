/*
 * Drives the small widget that shows how many tasks are due today and how many are overdue.
 * onUpdate opens one Database for all the ids it receives and closes it afterwards. updateAll
 * refreshes every placed instance using a Database owned by the caller and leaves it open. Both
 * paths build the same views through updateWidget.
 */
package com.meldeno.DueToday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class WidgetSmall extends AppWidgetProvider {
	@Override
	public void onReceive(Context cxt, Intent intent) {
		// Only passes the broadcast on, so the base class still dispatches it to onUpdate and the
		// other callbacks.
		super.onReceive(cxt, intent);
	}

	@Override
	public void onUpdate(Context cxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int widgetCount = appWidgetIds.length;
		Database db = new Database(cxt);

		for (int i = 0 ; i < widgetCount ; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(cxt, appWidgetManager, appWidgetId, db);
		}

		db.close();
	}

	private static void updateWidget(Context cxt, AppWidgetManager appWidgetManager, int appWidgetId, Database db) {
		RemoteViews views = new RemoteViews(cxt.getPackageName(), R.layout.widget_1x1);

		/*
		 * Get due today and overdue count
		 */
		ArrayList<Integer> _tasks = new ArrayList<Integer>();

		// The overdue count comes straight from the query. The count for today is the size of the
		// list that getTodayGoodCount fills.
		int overdue = db.getOverdueCount(3);
		db.getTodayGoodCount(_tasks);
		int count = _tasks.size();
		
		views.setTextViewText(R.id.count, Integer.toString(count));
		views.setTextViewText(R.id.overdue, Integer.toString(overdue));
		// A count of zero hides its view, so a day with nothing due or overdue shows neither
		// number.
		views.setViewVisibility(R.id.count, (count > 0 ? View.VISIBLE : View.GONE));
		views.setViewVisibility(R.id.overdue, (overdue > 0 ? View.VISIBLE : View.GONE));

		// Create an intent to open the app
	    Intent intent = new Intent(cxt, DueToday.class);
	    PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0, intent, 0);
	    // Tapping the top of the widget opens the main DueToday activity.
	    views.setOnClickPendingIntent(R.id.widgetTop, pendingIntent);

		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public static void updateAll(Context cxt, AppWidgetManager am, Database db) {
		ComponentName me = new ComponentName(cxt, WidgetSmall.class);
		// Gets every placed instance of this provider, so all of them are refreshed, not only
		// those named in an update broadcast.
		int []ids = am.getAppWidgetIds(me);

		int count = ids.length;

		for(int i = 0 ; i < count ; i++)
			updateWidget(cxt, am, ids[i], db);
	}
}
