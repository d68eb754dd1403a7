/*
 * Talks to the news server over HttpURLConnection: fetchFeed turns the JSON from GET /api/feed
 * into a Feed, and flushEvents POSTs the stored event outbox. Both calls build their connection
 * through open, which puts store.server in front of the path and adds the token header. Both
 * disconnect in a finally block. Audio paths from the server are made absolute by putting
 * store.server in front of them.
 */
package com.evsatix.app

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class Api(private val store: Store) {

    /**
     * Every request goes through here, so both calls share the base URL, the timeouts (15 s to
     * connect, 20 s to read) and the X-Token header, which is sent only when a token is stored.
     */
    private fun open(path: String): HttpURLConnection {
        val c = URL(store.server + path).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 20000
        if (store.token.isNotEmpty()) c.setRequestProperty("X-Token", store.token)
        return c
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun fetchFeed(): Feed {
        val c = open("/api/feed?device=${enc(store.deviceId)}&name=${enc(store.name)}&v=$APP_VERSION")
        try {
            // Any status other than 200 throws, so callers must catch it; the finally block still
            // closes the connection.
            if (c.responseCode != 200) throw RuntimeException("Server said ${c.responseCode}")
            val json = JSONObject(InputStreamReader(c.inputStream, Charsets.UTF_8).buffered().readText())

            val arr = json.getJSONArray("stories")
            val stories = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                Story(s.getLong("id"), s.optString("feed", "cfp"), s.getString("title"),
                      s.getLong("pub_ts"), s.optString("source"),
                      store.server + s.getString("audio"))
            }
            val spArr = json.optJSONArray("sponsors")
            // Sponsors and sources may be missing from the response; a missing array gives an
            // empty range, so the !! below only runs when the array exists.
            val sponsors = (0 until (spArr?.length() ?: 0)).map { i ->
                val s = spArr!!.getJSONObject(i)
                // An explicit JSON null for feed or url becomes Kotlin null, and a blank url also
                // becomes null.
                Sponsor(s.getString("version"),
                        if (s.isNull("feed")) null else s.getString("feed"),
                        s.optString("label", "A word from our sponsor"),
                        store.server + s.getString("audio"),
                        if (s.isNull("url")) null else s.optString("url").ifBlank { null })
            }
            val srcArr = json.optJSONArray("sources")
            val sources = (0 until (srcArr?.length() ?: 0)).map { i ->
                val s = srcArr!!.getJSONObject(i)
                NewsSource(s.getString("key"), s.getString("name"))
            }
            // Remember the sources the server offered
            if (sources.isNotEmpty()) store.knownSources = sources
            return Feed(stories, sponsors, sources)
        } finally {
            c.disconnect()
        }
    }

    /** Send everything in the outbox. On success, remove exactly those events. */
    fun flushEvents() {
        val pending = store.pendingEvents()
        if (pending.length() == 0) return

        val body = JSONObject()
            .put("device_id", store.deviceId)
            .put("name", store.name)
            .put("app_version", APP_VERSION)
            .put("events", pending)

        val c = open("/api/events")
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Any status other than 200 leaves the outbox untouched; a failed connection or write
            // throws out of this method instead.
            if (c.responseCode == 200) store.dropEvents(pending.length())
            // Otherwise keep the events.
        } finally {
            c.disconnect()
        }
    }
}
