/*
 * Connects list widgets to TaskWidgetFactory. updateWidget points a widget's list at this service
 * and sets the click template; notifyWidgetChange asks the system to reload that list's data.
 */
package com.meldeno.DueToday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/*
 * Only in Version > 3.0
 */
public class TaskWidgetService extends RemoteViewsService implements ITaskWidgetService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Creates a new factory for each intent, passing the application context.
		return new TaskWidgetFactory(this.getApplicationContext(), intent);
	}

	@Override
	public void updateWidget(Context cxt, RemoteViews rv, int widgetId) {
		Intent intent = new Intent(cxt, TaskWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// Extras are ignored when intents are compared. Putting the intent's own URI into its data
		// makes each widget id a distinct adapter intent, so each widget gets its own factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		rv.setRemoteAdapter(widgetId, R.id.taskList, intent);

		/*
		 * Click template for the list items; each item fills in the task to open
		 */
        Intent in = new Intent(cxt, SquareWidget.class);
        in.setAction("com.meldeno.DueToday.OPENTASK");
        in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// Same reason: each widget gets its own template PendingIntent, which FLAG_UPDATE_CURRENT
		// refreshes in place.
		in.setData(Uri.parse(in.toUri(Intent.URI_INTENT_SCHEME)));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(cxt, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.taskList, pendingIntent);
	}

	@Override
	public void notifyWidgetChange(AppWidgetManager am, int widgetId) {
		// Makes the system call onDataSetChanged on the factory behind this widget's list.
		am.notifyAppWidgetViewDataChanged(widgetId, R.id.taskList);
	}
}
