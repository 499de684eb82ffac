/*
 * Serializes a Session to one JSON string in private shared preferences and rebuilds it on load,
 * returning null when nothing usable is stored.
 */
package com.cyvato.extreme

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists the session in shared preferences and restores it. */
internal object SessionStore {
    private const val PREF = "saved_session"
    private const val KEY = "session"

    fun save(ctx: Context, s: Session) {
        val arr = JSONArray()
        for (sv in s.servers) {
            arr.put(JSONObject().put("id", sv.id).put("name", sv.name).put("m3u", sv.m3u).put("origin", sv.origin))
        }
        val o = JSONObject().put("mode", s.mode).put("profile", s.profile)
            .put("last", s.lastServerId ?: "").put("servers", arr)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, o.toString()).apply()
    }

    /**
     * Any parse error or missing required field yields null instead of throwing.
     */
    fun load(ctx: Context): Session? = try {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        val o = JSONObject(raw)
        val arr = o.getJSONArray("servers")
        val mode = o.optString("mode")
        val servers = ArrayList<Server>()
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            // Entries without an origin default to "panel" in panel mode, else "local".
            servers += Server(
                x.getString("id"), x.getString("name"), x.getString("m3u"),
                x.optString("origin", if (mode == "panel") "panel" else "local")
            )
        }
        // An empty server list counts as no saved session.
        if (servers.isEmpty()) null
        else Session(mode, o.optString("profile"), servers, o.optString("last").ifBlank { null })
    } catch (e: Exception) {
        null
    }

    /**
     * Removes every key in this preferences file, not only the session.
     */
    fun clear(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
}
