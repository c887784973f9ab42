// Stand-in for the Flutter engine's plugin API and the registry that attaches plugins.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = ArrayList<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        // Attaches a repeated plugin again; Flutter skips an already-added plugin class.
        attached.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
