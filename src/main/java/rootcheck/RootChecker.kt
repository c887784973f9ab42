// File checks for root: any of some files, or a binary in a folder where su is looked for.
package rootcheck

import android.content.Context
import android.util.Log
import rootconst.RootPaths
import rootlog.DetectionLog
import java.io.File

class RootChecker(context: Context, private val logging: Boolean) {
    fun checkForAny(paths: List<String>): Boolean {
        var found = false
        for (path in paths) {
            if (File(path).exists()) {
                if (logging) Log.v(DetectionLog.TAG, DetectionLog.callerPrefix() + path + " exists!")
                found = true
            }
        }
        return found
    }

    companion object {
        fun checkForBinary(name: String): Boolean =
            RootPaths.getPaths().any { File(it + name).exists() }
    }
}
