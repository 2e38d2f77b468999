/*
 * Front for the list-widget service. On OS code 11 and above it forwards notify and update to a
 * TaskWidgetService; below that, both calls do nothing.
 */
package com.meldeno.DueToday;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

public class TaskWidget {
	ITaskWidgetService _service;

	public TaskWidget() {
		if (DueTodayApp.getOSCode() >= 11)
			_service = new TaskWidgetService();
		else
			_service = null;
	}

	public void notify(AppWidgetManager am, int id) {
		if (_service != null)
			_service.notifyWidgetChange(am, id);
	}
	
	public void update(Context cxt, RemoteViews rv, int widgetId) {
		if (_service != null)
			_service.updateWidget(cxt, rv, widgetId);
	}
}
