/*
 * Robolectric tests that call MainActivity's three channels and the root-check plugin through
 * DartDriver.send, as the Dart side would. They check the replies together with the effects
 * recorded by Robolectric's shadows: started activities and services, broadcasts, install sessions
 * and widget views. Each test instance builds its own activity and turns the install permission
 * off. A reply is the returned value, an "error code: message" string or "notImplemented".
 */
import android.app.Activity
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import com.aicanadiansolutions.ralravan.KeepAliveService
import com.aicanadiansolutions.ralravan.MainActivity
import com.aicanadiansolutions.ralravan.R
import com.aicanadiansolutions.ralravan.RalraVanWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    /**
     * setup() runs onCreate, so the engine and the channel handlers exist before any test sends a
     * call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    private val widgets = shadowOf(AppWidgetManager.getInstance(activity))

    init {
        allowInstalls(false) // Robolectric keeps this flag across tests.
    }

    /**
     * The pairs become the call's argument map.
     */
    private fun send(channel: String, method: String, vararg args: Pair<String, Any>) =
        DartDriver.send(activity, "ralravan/$channel", method, mapOf(*args))
    /**
     * The path is the same on every call, so two calls compare equal. The 64 bytes only make the
     * file exist with a length.
     */
    private fun apk() = File(activity.cacheDir, "app.apk").apply { writeBytes(ByteArray(64)) }.path
    private fun allowInstalls(allowed: Boolean = true) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
    /**
     * The view Robolectric inflated for that widget's latest update.
     */
    private fun hosts(widgetId: Int) = widgets.getViewFor(widgetId) as ViewGroup

    /**
     * single() also fails if the channel opened more than one session.
     */
    private fun assertCommittedSession() {
        val installer = activity.packageManager.packageInstaller
        // Only a committed session holds the status receiver that this reaches.
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        assertTrue(app.broadcastIntents.any { it.action == MainActivity.ACTION_INSTALL_STATUS })
    }

    @Test
    fun rootChecksAnswer() {
        val plugin = "flutter_jailbreak_detection"
        assertEquals(true, DartDriver.send(activity, plugin, "jailbroken")) // su lies in /usr/bin here
        assertEquals(false, DartDriver.send(activity, plugin, "developerMode"))
        // Once the development setting is 1, developerMode answers true.
        Settings.Secure.putInt(activity.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, DartDriver.send(activity, plugin, "developerMode"))
        // An unknown method gives notImplemented on all four channels.
        for (channel in listOf(plugin, "ralravan/install", "ralravan/keepalive", "ralravan/widget")) {
            assertEquals("notImplemented", DartDriver.send(activity, channel, "nothing"))
        }
    }

    @Test
    fun canInstallFollowsPermissionAndSettingsOpen() {
        assertEquals(false, send("install", "canInstall"))
        allowInstalls()
        assertEquals(true, send("install", "canInstall"))
        assertNull(send("install", "openInstallSettings"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // With no path argument, the install channel replies with error code no_path.
        assertEquals("error no_path: Missing apk path", send("install", "installApk"))
    }

    @Test
    fun installWaitsForPermissionThenRuns() {
        // Without the permission, the path is stored and the settings screen is started for a
        // result instead of installing.
        assertEquals("permission_requested", send("install", "installApk", "path" to apk()))
        assertEquals(apk(), activity.pendingApkPath)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(23150, request.requestCode)
        // The permission must be granted before the result arrives. Otherwise onActivityResult
        // clears the path and stops.
        allowInstalls()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertNull(activity.pendingApkPath)
        assertCommittedSession()
    }

    @Test
    fun installWithPermissionUsesSessionElseViewIntent() {
        allowInstalls()
        assertEquals("session_started", send("install", "installApk", "path" to apk()))
        assertCommittedSession()
        val missing = File(activity.cacheDir, "missing.apk").path
        // For a missing file, installWithSession throws before a session exists, so the view
        // intent is started and the reply is fallback_view.
        assertEquals("fallback_view", send("install", "installApk", "path" to missing))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // No content URI is made outside the provider's folders.
        val failed = send("install", "installApk", "path" to "/nowhere/app.apk") as String
        // Both steps fail for this path, so the reply is an error and not fallback_view.
        assertTrue(failed.startsWith("error install_failed: "))
    }

    @Test
    fun keepAliveStartsAndStopsService() {
        assertEquals(true, send("keepalive", "start", "title" to "RalraVan", "text" to "2 open"))
        // Robolectric records the start intent without running the service, so the service is
        // built from that intent and its start command is run here.
        val service = Robolectric.buildService(KeepAliveService::class.java, app.nextStartedService).create().startCommand(0, 1).get()
        val extras = shadowOf(service).lastForegroundNotification.extras
        assertEquals("RalraVan", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 open", extras.getString(Notification.EXTRA_TEXT))
        assertEquals(true, send("keepalive", "stop"))
        assertEquals(KeepAliveService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun pinsShowOnWidgetWhoseTapOpensHostOnce() {
        val widgetId = widgets.createWidget(RalraVanWidget::class.java, R.layout.ralravan_widget)
        assertEquals(true, send("widget", "pinHost", "hostId" to 7, "label" to "db"))
        send("widget", "pinHost", "hostId" to 9, "label" to "web")
        // Pinning 7 again replaces its label in place, so 7 stays first.
        send("widget", "pinHost", "hostId" to 7, "label" to "db2")
        // The reply lists "id|label" strings in pin order.
        assertEquals(listOf("7|db2", "9|web"), send("widget", "pins"))
        // Labels read from the rendered widget show that each pin change already redrew it.
        val labels = hosts(widgetId).let { h -> (0 until h.childCount).map { (h.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("db2", "web"), labels)
        assertEquals(true, send("widget", "unpinHost", "hostId" to 7))
        // With no hostId, unpinHost still replies true and removes nothing, as the next assertion
        // shows.
        assertEquals(true, send("widget", "unpinHost"))
        assertEquals(listOf("9|web"), send("widget", "pins"))
        assertEquals("error no_host_id: Missing hostId", send("widget", "pinHost", "label" to "x"))
        // Clicking the remaining row fires its PendingIntent, which Robolectric records as the
        // next started activity.
        hosts(widgetId).let { assertEquals(1, it.childCount); it.getChildAt(0).performClick() }
        val opened = Robolectric.buildActivity(MainActivity::class.java, app.nextStartedActivity).setup().get()
        // The id is handed out once; the next call gives null.
        assertEquals(9, DartDriver.send(opened, "ralravan/widget", "getInitialHostId"))
        assertNull(DartDriver.send(opened, "ralravan/widget", "getInitialHostId"))
    }

    @Test
    fun requestPinWidgetNeedsLauncherSupport() {
        // Robolectric reports no launcher support for pinning until it is enabled.
        assertEquals(false, send("widget", "requestPinWidget"))
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(true, send("widget", "requestPinWidget"))
    }
}
