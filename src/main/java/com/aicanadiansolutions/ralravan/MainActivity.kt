/*
 * The app's Flutter activity: registers the root-check plugin and the install, keep-alive and
 * widget channels, and holds the state they share.
 */
package com.aicanadiansolutions.ralravan

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import jailbreak.detection.JailbreakDetectionPlugin
import ralravan.channel.MainChannelHandler
import widgetstore.PinStore
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Set from outside this class when an install waits for the permission; onActivityResult takes
     * it and clears it.
     */
    var pendingApkPath: String? = null
    /**
     * Null unless the launching intent carried EXTRA_HOST_ID, as a widget tap's intent does.
     */
    var initialHostId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which creates and configures the engine, so the value is set
        // before any handler exists.
        if (intent.hasExtra(EXTRA_HOST_ID)) initialHostId = intent.getIntExtra(EXTRA_HOST_ID, 0)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(JailbreakDetectionPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // forEachIndexed passes each name's position as kind: 0 for install, 1 for keepalive and 2
        // for widget. Every handler gets this activity.
        listOf("ralravan/install", "ralravan/keepalive", "ralravan/widget").forEachIndexed { kind, name ->
            MethodChannel(messenger, name).setMethodCallHandler(MainChannelHandler(this, kind))
        }
    }

    /** Writes the APK into a PackageInstaller session and commits it; throws when a step fails. */
    fun installWithSession(path: String) {
        val installer = packageManager.packageInstaller
        // The input is opened first, so a missing file throws before any session is created.
        File(path).inputStream().use { input ->
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sessionId).use { session ->
                session.openWrite("app.apk", 0, File(path).length()).use { input.copyTo(it) }
                // The session id doubles as the request code, so each session gets its own status
                // PendingIntent. setPackage keeps the broadcast inside this app, and FLAG_MUTABLE
                // lets the installer add its status extras.
                val status = PendingIntent.getBroadcast(this, sessionId,
                    Intent(ACTION_INSTALL_STATUS).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
                session.commit(status.intentSender)
            }
        }
    }

    /** Hands the APK to the system installer through a content URI that it may read. */
    fun installWithViewIntent(path: String) {
        // The authority must match a FileProvider declared for this package. getUriForFile throws
        // IllegalArgumentException for a path outside that provider's folders.
        val uri = FileProvider.getUriForFile(this, "$packageName.apk", File(path))
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer open the content URI. NEW_TASK starts
        // the installer in its own task.
        startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = pendingApkPath
        // Results with another request code, or with no path pending, stop here.
        if (requestCode != 23150 || path == null) return
        // The path is cleared before the permission check. If the permission was refused, the
        // install is dropped, not retried on a later result.
        pendingApkPath = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) return
        // The session is tried first, and the view intent if that throws. A failure of both is
        // swallowed, and no reply is sent.
        runCatching { installWithSession(path) }.onFailure { runCatching { installWithViewIntent(path) } }
    }

    /**
     * Saves the pin change and then calls onUpdate directly, so every placed widget is redrawn at
     * once. When no widget is placed, ids is empty.
     */
    fun setHostPinned(id: Int, label: String, pinned: Boolean) {
        if (pinned) PinStore.pin(this, id, label) else PinStore.unpin(this, id)
        val manager = AppWidgetManager.getInstance(this)
        val ids = manager.getAppWidgetIds(ComponentName(this, RalraVanWidget::class.java))
        RalraVanWidget().onUpdate(this, manager, ids)
    }

    companion object {
        const val EXTRA_HOST_ID = "hostId"
        const val ACTION_INSTALL_STATUS = "com.aicanadiansolutions.ralravan.INSTALL_STATUS"
    }
}
