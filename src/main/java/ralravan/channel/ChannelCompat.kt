// MainChannelHandler's calls that exist only from API 26.
package ralravan.channel

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

fun startServiceCompat(context: Context, intent: Intent) {
    context.startForegroundService(intent)
}

fun requestPinWidget(appWidgetManager: AppWidgetManager, provider: ComponentName) {
    appWidgetManager.requestPinAppWidget(provider, null, null)
}
