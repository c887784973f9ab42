/*
 * The start, a stand-in for the app's Dart side: launches MainActivity under Robolectric, sends each
 * call of -Dcalls ("channel method key=value ...; ...") over the engine's messenger, prints replies.
 */
import com.aicanadiansolutions.ralravan.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DartDriver {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (line in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val args = words.drop(2).associate { it.substringBefore("=") to it.substringAfter("=").let { v -> v.toIntOrNull() ?: v } }
            println("$line -> ${send(activity, words[0], words[1], args)}")
        }
    }

    companion object {
        /** The reply's value, "error <code>: <message>" or "notImplemented". */
        fun send(activity: MainActivity, channel: String, method: String, args: Map<String, Any> = emptyMap()): Any? {
            var reply: Any? = null
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            return reply
        }
    }
}
