package com.zenladex.ddot

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/** The home-screen glucose widget: the system's updates and the app's refresh both redraw it. */
class D3GlucoseWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        D3GlucoseWidgetRenderer.updateAll(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == D3GlucoseWidgetRenderer.ACTION_REFRESH) {
            D3GlucoseWidgetRenderer.updateAll(context)
        }
    }
}
