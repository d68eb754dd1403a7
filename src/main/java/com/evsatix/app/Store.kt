package com.evsatix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Built-in default server; users can override it in Settings. */
const val DEFAULT_SERVER = "https://newsreader.host.example"

/** App version string. */
const val APP_VERSION = "1.8"

/** Preferences: server URL, name, token, play order, excluded and known sources,
 *  heard markers, and queued telemetry events. */
class Store(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("newsreader", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString("server", DEFAULT_SERVER)!!.trimEnd('/')
        set(value) = prefs.edit().putString("server", value.trim().trimEnd('/')).apply()

    var name: String
        get() = prefs.getString("name", "")!!
        set(value) = prefs.edit().putString("name", value.trim()).apply()

    var token: String
        get() = prefs.getString("token", "")!!
        set(value) = prefs.edit().putString("token", value.trim()).apply()

    var newestFirst: Boolean
        get() = prefs.getBoolean("newestFirst", true)
        set(value) = prefs.edit().putBoolean("newestFirst", value).apply()

    var excludedSources: Set<String>
        get() = prefs.getStringSet("excludedSources", emptySet())!!.toSet()
        set(value) { prefs.edit().putStringSet("excludedSources", value).apply() }

    fun wants(feed: String): Boolean = feed !in excludedSources

    /** News sources seen in the feed, stored as a JSON array of {key, name}. */
    var knownSources: List<NewsSource>
        get() {
            val arr = JSONArray(prefs.getString("knownSources", "[]")!!)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                NewsSource(o.getString("key"), o.getString("name"))
            }
        }
        set(value) {
            val arr = JSONArray()
            for (s in value) {
                arr.put(JSONObject().put("key", s.key).put("name", s.name))
            }
            prefs.edit().putString("knownSources", arr.toString()).apply()
        }

    /** Random per-install id, created on first use. */
    val deviceId: String
        get() {
            var id = prefs.getString("deviceId", null)
            if (id == null) {
                id = java.util.UUID.randomUUID().toString()
                prefs.edit().putString("deviceId", id).apply()
            }
            return id
        }

    // Map of heard story ids -> timestamp. Markers older than 30 days are
    // dropped the next time a story is marked heard.
    @Synchronized
    private fun heardMap(): JSONObject =
        JSONObject(prefs.getString("heard", "{}")!!)

    @Synchronized
    fun isHeard(id: Long): Boolean = heardMap().has(id.toString())

    @Synchronized
    fun markHeard(id: Long) {
        val now = System.currentTimeMillis() / 1000
        val old = heardMap()
        val kept = JSONObject()
        for (k in old.keys()) if (now - old.getLong(k) < 30L * 86400) kept.put(k, old.getLong(k))
        kept.put(id.toString(), now)
        prefs.edit().putString("heard", kept.toString()).apply()
    }

    @Synchronized
    fun clearHeard() = prefs.edit().remove("heard").apply()

    // Telemetry event queue: [{kind, ts: timestamp, story_id?, sponsor_version?}, ...]
    @Synchronized
    fun queueEvent(kind: String, storyId: Long?, sponsorVersion: String?) {
        val q = JSONArray(prefs.getString("events", "[]")!!)
        val e = JSONObject().put("kind", kind).put("ts", System.currentTimeMillis() / 1000)
        if (storyId != null) e.put("story_id", storyId)
        if (sponsorVersion != null) e.put("sponsor_version", sponsorVersion)
        q.put(e)
        // Cap the backlog at the newest 2000 events.
        val trimmed = if (q.length() > 2000) {
            JSONArray().also { t ->
                for (i in (q.length() - 2000) until q.length()) t.put(q.get(i))
            }
        } else q
        prefs.edit().putString("events", trimmed.toString()).apply()
    }

    @Synchronized
    fun pendingEvents(): JSONArray = JSONArray(prefs.getString("events", "[]")!!)

    @Synchronized
    fun dropEvents(count: Int) {
        val q = pendingEvents()
        val rest = JSONArray()
        for (i in count until q.length()) rest.put(q.get(i))
        prefs.edit().putString("events", rest.toString()).apply()
    }

}
