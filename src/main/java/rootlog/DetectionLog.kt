// Logging for the root checks, under the plugin's tag, prefixed with the logging method.
package rootlog

import android.util.Log

object DetectionLog {
    const val TAG = "RootBeer"

    /** "Class.method(): " of the first frame outside this object. */
    fun callerPrefix(): String {
        val frame = Throwable().stackTrace.firstOrNull { it.className != DetectionLog::class.java.name }
            ?: return ""
        return frame.className.substringAfterLast('.') + "." + frame.methodName + "(): "
    }

    fun error(message: String) {
        Log.e(TAG, callerPrefix() + message)
    }
}
