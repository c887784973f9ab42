// The hosts pinned to the widget: a JSON array of [hostId, label] pairs in SharedPreferences.
package widgetstore

import android.content.Context
import org.json.JSONArray

object PinStore {
    private const val PREFS = "widget_pins"
    private const val KEY = "pins"

    fun pins(context: Context): List<Pair<Int, String>> {
        val array = JSONArray(prefs(context).getString(KEY, "[]"))
        return (0 until array.length()).map { array.getJSONArray(it).let { p -> p.getInt(0) to p.getString(1) } }
    }

    /** Adds the host at the end, or replaces its label where it is pinned already. */
    fun pin(context: Context, id: Int, label: String) {
        val pins = pins(context).toMutableList()
        val index = pins.indexOfFirst { it.first == id }
        if (index >= 0) pins[index] = id to label else pins.add(id to label)
        save(context, pins)
    }

    fun unpin(context: Context, id: Int) = save(context, pins(context).filter { it.first != id })

    private fun save(context: Context, pins: List<Pair<Int, String>>) {
        val array = JSONArray(pins.map { JSONArray().put(it.first).put(it.second) })
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
