/*
 * Refreshes every requested widget id with the shared widget layout, sharing one Database that is
 * closed afterwards.
 */
package com.meldeno.DueToday;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class LargestWidget5x5 extends Widget
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		final int N = appWidgetIds.length;
		
		Database db = new Database(context);
		
		for (int i=0; i<N; i++)
			updateWidget(appWidgetManager, appWidgetIds[i], R.layout.widget, db);
		
		db.close();
	}
}
