import com.aicanadiansolutions.ralravan.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Runs with a PATH of src/test/shell alone (see pom.xml), so no su is found and the chain goes on
 * to getprop, mount and which, each printing what the test writes for it.
 */
@RunWith(RobolectricTestRunner::class)
class RootChainTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val shell = File(System.getenv("SHELL_OUT")).apply { deleteRecursively(); mkdirs() }

    private fun jailbrokenWith(program: String, output: String): Any? {
        File(shell, program).writeText(output)
        return DartDriver.send(activity, "flutter_jailbreak_detection", "jailbroken")
    }

    @Test
    fun onlyRootPropertiesHit() {
        assertEquals(false, jailbrokenWith("getprop", "[ro.secure]: [1]\n[ro.debuggable]: [0]\n"))
        assertEquals(true, jailbrokenWith("getprop", "[ro.boot.x]: [1]\n[ro.secure]: [0]\n"))
    }

    @Test
    fun writableSystemMountHitsAfterShortLine() {
        assertEquals(false, jailbrokenWith("mount", "rootfs / rootfs\n/dev/dm-0 on /system type ext4 (ro,seclabel)\n"))
        assertEquals(true, jailbrokenWith("mount", "rootfs / rootfs\n/dev/dm-0 on /system type ext4 (seclabel,RW)\n"))
    }

    @Test
    fun whichFindingSuHits() {
        assertEquals(true, jailbrokenWith("which", "/system/xbin/su\n"))
    }
}
