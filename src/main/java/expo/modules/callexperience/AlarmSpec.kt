/*
 * Turns a reminder into a JSON object string and reads it back, with fromJson expecting exactly
 * the keys that toJson writes. The lines list is stored as a JSON array of strings, and intervalMs
 * and fireAt are stored as longs.
 */
package expo.modules.callexperience

import org.json.JSONArray
import org.json.JSONObject

/**
 * A persisted reminder that fires as an incoming call.
 */
internal data class AlarmSpec(
    val id: String,
    val title: String,
    val lines: List<String>,
    val callFromRing: Int,
    val intervalMs: Long,
    val maxRings: Int,
    /** Absolute fire time (epoch ms). */
    val fireAt: Long,
    /** Current ring index (0 = first ring). */
    val ring: Int = 0,
) {
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("lines", JSONArray(lines))
        .put("callFromRing", callFromRing)
        .put("intervalMs", intervalMs)
        .put("maxRings", maxRings)
        .put("fireAt", fireAt)
        .put("ring", ring)
        .toString()

    companion object {
        // Throws org.json's JSONException when any key is missing or cannot be converted, since
        // there is no default here, not even for ring.
        fun fromJson(raw: String): AlarmSpec {
            val o = JSONObject(raw)
            // The array is walked by index, from 0 until its length, to rebuild a Kotlin list.
            val lines = o.getJSONArray("lines")
            return AlarmSpec(
                id = o.getString("id"),
                title = o.getString("title"),
                lines = (0 until lines.length()).map { lines.getString(it) },
                callFromRing = o.getInt("callFromRing"),
                intervalMs = o.getLong("intervalMs"),
                maxRings = o.getInt("maxRings"),
                fireAt = o.getLong("fireAt"),
                ring = o.getInt("ring"),
            )
        }
    }
}
