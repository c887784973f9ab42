/*
 * Serves three Flutter method channels from one handler class, with kind choosing the set: 0 for
 * APK install, 1 for a keep-alive service, and any other value for home-screen widget pins. Every
 * branch replies to result exactly once, and unknown method names get notImplemented. Shared state
 * lives on the MainActivity: pendingApkPath holds an install waiting on permission, and
 * initialHostId is handed to Dart once and then cleared.
 */
package ralravan.channel

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.aicanadiansolutions.ralravan.KeepAliveService
import com.aicanadiansolutions.ralravan.MainActivity
import com.aicanadiansolutions.ralravan.RalraVanWidget
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import widgetstore.PinStore

class MainChannelHandler(val activity: MainActivity, val kind: Int) :
    MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> { // Install channel
                when (call.method) {
                    "canInstall" -> {
                        // The per-app unknown-sources permission exists only from API 26, so older
                        // versions report true here.
                        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.packageManager.canRequestPackageInstalls() else true
                        result.success(ok)
                    }
                    "openInstallSettings" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(i)
                        }
                        // Replies null at once, without waiting for the user to return from
                        // settings; below API 26 nothing is opened.
                        result.success(null)
                    }
                    "installApk" -> {
                        val path = call.argument<String>("path")
                        if (path == null) {
                            result.error("no_path", "Missing apk path", null)
                            return
                        }
                        // Without permission, the path is parked on the activity and the settings
                        // screen is opened for a result. If launching fails, the path is cleared
                        // again so no stale install stays pending.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                            activity.pendingApkPath = path
                            try {
                                activity.startActivityForResult(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.packageName)
                                    ), 23150)
                                result.success("permission_requested")
                            } catch (e: Exception) {
                                activity.pendingApkPath = null
                                result.error("permission_failed", e.message, null)
                            }
                        } else {
                            // With permission, a session install is tried first, and the
                            // intent-based install runs only if that throws. The reply string
                            // tells Dart which route ran, and install_failed carries the second
                            // error's message.
                            try {
                                activity.installWithSession(path)
                                result.success("session_started")
                            } catch (e: Exception) {
                                try {
                                    activity.installWithViewIntent(path)
                                    result.success("fallback_view")
                                } catch (e2: Exception) {
                                    result.error("install_failed", e2.message, null)
                                }
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> { // Keep-alive channel
                when (call.method) {
                    "start" -> {
                        val intent = Intent(activity, KeepAliveService::class.java)
                        // Missing title or text arguments are put as null extras.
                        intent.putExtra("title", call.argument<String>("title"))
                        intent.putExtra("text", call.argument<String>("text"))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent)
                        } else {
                            activity.startService(intent)
                        }
                        result.success(true)
                    }
                    "stop" -> {
                        activity.stopService(Intent(activity, KeepAliveService::class.java))
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> { // widget channel
                when (call.method) {
                    "pins" -> {
                        // Each stored pair is flattened into one string joined by "|", so a pair
                        // (7, "db") becomes "7|db" and Dart receives a list of strings.
                        result.success(PinStore.pins(activity).map { "${it.first}|${it.second}" })
                    }
                    "pinHost" -> {
                        val id = call.argument<Int>("hostId")
                        // The label is optional and defaults to empty; only hostId is required.
                        val label = call.argument<String>("label") ?: ""
                        if (id == null) {
                            result.error("no_host_id", "Missing hostId", null)
                            return
                        }
                        activity.setHostPinned(id, label, true)
                        result.success(true)
                    }
                    "unpinHost" -> {
                        val id = call.argument<Int>("hostId")
                        // Unlike pinHost, a missing hostId is not an error here, and the call
                        // still replies true.
                        if (id != null) activity.setHostPinned(id, "", false)
                        result.success(true)
                    }
                    "getInitialHostId" -> {
                        // Read-and-clear: the first call returns the stored id, and later calls
                        // get null until it is set again.
                        val id = activity.initialHostId
                        activity.initialHostId = null
                        result.success(id)
                    }
                    "requestPinWidget" -> {
                        var ok = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val am = AppWidgetManager.getInstance(activity)
                            // ok becomes true only when the request was sent on API 26 or later
                            // with launcher support. It does not report whether the user actually
                            // added the widget.
                            if (am.isRequestPinAppWidgetSupported) {
                                am.requestPinAppWidget(ComponentName(activity, RalraVanWidget::class.java), null, null)
                                ok = true
                            }
                        }
                        result.success(ok)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
