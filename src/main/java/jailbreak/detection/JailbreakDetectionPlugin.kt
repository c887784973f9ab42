/*
 * Answers a Flutter method channel with two device checks: whether the device looks rooted and
 * whether developer options are on. onAttachedToEngine must run first, because it creates the
 * channel and stores the application context that later calls read; onDetachedFromEngine unhooks
 * the handler. A "jailbroken" call runs a fixed chain of nine root tests. Each test either replies
 * true and returns or falls through to the next, so the caller gets false only when all of them
 * fail. Two tests parse shell output gathered by commandLines.
 */
package jailbreak.detection

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.scottyab.rootbeer.RootBeerNative
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import rootcheck.RootChecker
import rootconst.RootPaths
import rootlog.DetectionLog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.NoSuchElementException
import java.util.Scanner

class JailbreakDetectionPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_jailbreak_detection")
    this.context = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "jailbroken") {
      rootDetectionTests(result)
    }
    else if (call.method == "developerMode") {
      // Reads the global developer-options flag; if the setting is absent, the default 0 makes the
      // answer false.
      val isDevMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;

      result.success(isDevMode)
    }
    else {
      result.notImplemented()
    }
  }

  /// Ojo que el result.success() tiene que estar dentro del if/los if, hay que terminar la llamada con un return
  /// cuando llega a una respuesta, no podemos dejar que pase a los siguientes if hasta acabar todos y enviar el resultado
  /// al Flutter al final.
  private fun rootDetectionTests(result: Result) {
    //Test #1
    val rootBeer = RootChecker(context, false);
    val checkSuPaths = rootBeer.checkForAny(RootPaths.SU_PATHS.toList());
    if (checkSuPaths) {
      result.success(true);
      return;
    }

    //Test #2
    val checkSuPathsExtended = rootBeer.checkForAny(RootPaths.EXTRA_PATHS.toList());
    if (checkSuPathsExtended) {
      result.success(true);
      return;
    }

    //Test #3
    val checkSuBinary = RootChecker.checkForBinary("su");
    if (checkSuBinary) {
      result.success(true);
      return;
    }

    //Test #4
    var existRoot = false;

    // Maps each property name to the value that counts as a hit. getprop prints lines such as
    // "[ro.secure]: [0]", so a line matches when it contains both the key and the bracketed value.
    var propsVals = HashMap<String, String>()
    propsVals.put("ro.debuggable", "1");
    propsVals.put("ro.secure", "0");
    var props = commandLines("getprop");
    if(props != null) {
      for(line in props) {
        for(key in propsVals.keys){
          var value = propsVals.get(key);
          // Both are plain substring checks: for "[ro.debuggable]: [1]" the key and "[1]" are both
          // present, so existRoot is set. Scanning continues over all lines rather than stopping
          // at the first hit.
          if(line.contains(key) && line.contains("[" + value + "]")){
            Log.v("RootBeer", DetectionLog.callerPrefix() + (key + " = " + "[" + value + "]" + " detected!"));
            existRoot = true;
          }
        }
      }
    }

    if (existRoot) {
      result.success(true);
      return;
    }

    //Test #5
    var lines = commandLines("mount");
    if(lines != null) {
      for (line in lines) {
        // Mount lines have the form "dev on point type fs (opts)", so after splitting on spaces,
        // index 2 is the mount point and index 5 holds the options in parentheses. Shorter lines
        // are logged and skipped.
        var args = line.split(" ").dropLastWhile { it.isEmpty() };
        if (args.size < 6) {
          DetectionLog.error("Error formatting mount line: " + line);
          continue;
        }
        var mountPoint = args[2];
        var options = args[5];
        //check if any options set on /system, etc mount points
        for(path in RootPaths.MOUNT_POINTS) {
          if (mountPoint.equals(path, ignoreCase = true)) {
            options = options.replace("(", "");
            options = options.replace(")", "");
            // "(rw,seclabel)" becomes "rw,seclabel" and then ["rw", "seclabel"]. An exact,
            // case-insensitive "rw" entry marks the point as writable and ends this option scan.
            var optionsArray = options.split(",");
            for (option in optionsArray) {
              if (option.equals("rw", ignoreCase = true)) {
                Log.v("RootBeer", DetectionLog.callerPrefix() + (path + " path is mounted with rw permissions! " + line));
                existRoot = true;
                break;
              }
            }
          }
        }
      }
    }

    if (existRoot) {
      result.success(true);
      return;
    }

    //Test #6
    var lSysTags = android.os.Build.TAGS;
    // Build.TAGS may be null, hence the null check; any tag string containing "test-keys" counts
    // as rooted.
    var lSysTagsCompare = lSysTags != null && lSysTags.contains("test-keys");
    if(lSysTagsCompare){
      result.success(true)
      return;
    }

    //Test #7
    var lSU: Process? = null;
    // which prints a path only when su is found on the search path, so any first line of output
    // means su exists. Any Throwable, such as which itself being absent, yields false, and finally
    // destroys the child process either way.
    var existSU = try {
      lSU = Runtime.getRuntime().exec(arrayOf("which", "su"));
      var input = BufferedReader(InputStreamReader(lSU?.inputStream))
      input.readLine() != null;
    }
    catch (e: Throwable) {
      false
    }
    finally {
      lSU?.destroy();
    }

    if(existSU){
      result.success(true)
      return;
    }

    //Test #8
    var checkNativeLibraries = false;
    // When the native library was not loaded, the check is skipped with an error log and this test
    // counts as negative.
    if (!RootBeerNative().wasNativeLibraryLoaded()) {
      DetectionLog.error("We could not load the native library to test for root");
    } else {
      val paths = RootPaths.getPaths();
      // Each entry gets "su" appended directly, so an entry must end with a separator for the
      // result to name a file.
      val suPaths = Array(paths.size) { paths[it] + "su" };
      val rootBeerNative = RootBeerNative();
      checkNativeLibraries = try {
        rootBeerNative.setLogDebugMessages(true);
        // A positive count from the native check means a hit; an UnsatisfiedLinkError at call time
        // is treated as no hit.
        rootBeerNative.checkForRoot(suPaths) > 0
      } catch (e: UnsatisfiedLinkError) {
        false
      }
    }
    if (checkNativeLibraries) {
      result.success(true);
      return;
    }

    //Test #9
    var checkMagiskBinary = RootChecker.checkForBinary("magisk");
    if (checkMagiskBinary) {
      result.success(true);
      return;
    }

    result.success(false);
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * Runs command and returns its standard output split into lines, with trailing empty lines
   * dropped, or null on failure.
   */
  private fun commandLines(command: String): Array<String>? {
    try {
      val process = Runtime.getRuntime().exec(command);

      val output = process.getInputStream();

      // The \A delimiter makes Scanner return the whole stream as one token. Empty output makes
      // next() throw NoSuchElementException, which the catch below turns into null.
      return try { if (output != null) Scanner(output).use { it.useDelimiter("\\A").next() }.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray() else null } finally { process.destroy(); }
    } catch (e: IOException) {
      e.printStackTrace();
    } catch (e: NoSuchElementException) {
      e.printStackTrace();
    }

    return null;
  }
}
