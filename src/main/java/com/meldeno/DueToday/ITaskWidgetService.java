/*
 * Contract for a service that renders a widget's RemoteViews and tells AppWidgetManager that a
 * widget changed.
 */
package com.meldeno.DueToday;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

public interface ITaskWidgetService {
	public void updateWidget(Context context, RemoteViews rviews, int widgetId);
	public void notifyWidgetChange(AppWidgetManager appWidgetManager, int widgetId);
}
