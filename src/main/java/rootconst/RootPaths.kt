// Where root leaves traces: its files, the mount points kept read-only, the folders of su.
package rootconst

object RootPaths {
    val SU_PATHS = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su")

    val EXTRA_PATHS = arrayOf(
        "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon", "/system/bin/.ext/.su",
        "/system/etc/.has_su_daemon", "/system/app/SuperSU.apk", "/sbin/magisk", "/data/adb/magisk")

    val MOUNT_POINTS = arrayOf(
        "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    private val SU_FOLDERS = arrayOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
        "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
        "/system/xbin/", "/cache/", "/data/", "/dev/")

    /** The known su folders, then each folder of PATH not already named, each ending in "/". */
    fun getPaths(): Array<String> {
        val paths = LinkedHashSet(SU_FOLDERS.toList())
        System.getenv("PATH")?.split(":")?.filter { it.isNotEmpty() }
            ?.forEach { paths.add(if (it.endsWith("/")) it else "$it/") }
        return paths.toTypedArray()
    }
}
