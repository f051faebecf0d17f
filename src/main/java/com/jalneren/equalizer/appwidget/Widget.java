/*
 * Asks UpdateService to redraw on every widget update, since the drawing happens in the service.
 */
package com.jalneren.equalizer.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.jalneren.equalizer.services.UpdateService;

/**
 * The big home-screen widget; the service's WidgetUpdater draws it.
 */
public class Widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, UpdateService.class);
		// JOB_WIDGET_UPDATE selects the service's redraw job; the widget ids are not passed on.
		intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_UPDATE);
		context.startService(intent);
	}
}
