// Home-screen widget listing the pinned hosts; a tap opens MainActivity with that host's id.
package com.aicanadiansolutions.ralravan

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import widgetstore.PinStore

/**
 * Provider whose onUpdate draws one list of pinned hosts, read from PinStore in pin order, and
 * sends the same views to every widget id.
 */
class RalraVanWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.ralravan_widget)
        views.removeAllViews(R.id.hosts)
        for ((id, label) in PinStore.pins(context)) {
            val host = RemoteViews(context.packageName, R.layout.ralravan_widget_host)
            host.setTextViewText(R.id.host_label, label)
            val open = Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_HOST_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The host id is the request code, so each row gets its own PendingIntent. With a
            // shared code, FLAG_UPDATE_CURRENT would give every row the last host's id.
            host.setOnClickPendingIntent(R.id.host_label, PendingIntent.getActivity(
                context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            views.addView(R.id.hosts, host)
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
