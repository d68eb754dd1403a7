/*
 * Gives each test a real news server process, plus the app's service and screen created as Android
 * would create them. NewsServer runs a Python script over a temporary data folder, reads its URL
 * from the first output line, and rewrites library.json after every story or sponsor, so tests can
 * add content while the app runs. AppTest creates the service and screen lazily, so a test can set
 * Store first. start() then points the app at the server, and until() drives the Robolectric main
 * looper until a condition holds.
 */
package com.evsatix.app

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The news server replacement, started as a process over a data folder the test writes. */
class NewsServer(token: String? = null) {
    val dir: File = Files.createTempDirectory("news").toFile()
    private val stories = ArrayList<String>()
    private val sponsors = ArrayList<String>()
    /**
     * Port 0 and the folder come first; listOfNotNull drops a null token, so the script then gets
     * no token argument.
     */
    private val process = ProcessBuilder(listOfNotNull("python3", "stubs/news_server.py", "0", dir.path, token)).start()
    /**
     * Blocks until the script prints its URL, so the server is up before any test step.
     */
    val url: String = process.inputStream.bufferedReader().readLine()

    /** A story whose audio lasts [ms] at the player stand-in's rate; with ms 0 its file is missing. */
    fun story(id: Long, feed: String, pubTs: Long, ms: Int = 2000) = apply {
        // The audio name is s plus the id; with ms 0 no file is written, so requests for that
        // story's audio fail.
        stories += """{"id":$id,"feed":"$feed","title":"Story $id","pub_ts":$pubTs,"source":"$feed news","audio":"s$id"}"""
        if (ms > 0) sound("s$id", ms)
        save()
    }

    fun sponsor(version: String, feed: String?, url: String? = null) = apply {
        // A null feed becomes JSON null, which the player tests use for a sponsor shared by all
        // feeds.
        sponsors += JSONObject().put("version", version).put("feed", feed ?: JSONObject.NULL)
            .put("label", "Sponsor $version").put("audio", "sp$version").put("url", url ?: JSONObject.NULL).toString()
        sound("sp$version", 1000)
        save()
    }

    /**
     * Writes ms * 16 zero bytes, so a 2000 ms story is 32000 bytes.
     */
    private fun sound(name: String, ms: Int) = File(dir, "audio").run { mkdirs(); File(this, name).writeBytes(ByteArray(ms * 16)) }

    private fun save() {
        // Sources are the distinct story feeds in the order first added, each named as the feed
        // plus " news".
        val sources = stories.map { JSONObject(it).getString("feed") }.distinct()
            .joinToString(",") { """{"key":"$it","name":"$it news"}""" }
        // ArrayList.toString joins the JSON object texts with commas inside brackets, which forms
        // a valid JSON array.
        File(dir, "library.json").writeText("""{"stories":$stories,"sponsors":$sponsors,"sources":[$sources]}""")
    }

    /**
     * No events file yet means no events.
     */
    fun events() = File(dir, "events.jsonl").let { if (it.exists()) it.readLines().map(::JSONObject) else emptyList() }

    fun stop() = process.destroy()
}

/** Starts PlaybackService and MainActivity as Android does, against a news server replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(token: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    val server = NewsServer(token)
    val store = Store(app)
    /**
     * Lazy, so tests can set Store before the service or screen first exists; setup() takes the
     * activity to resumed, then the looper is idled.
     */
    val service by lazy { Robolectric.buildService(PlaybackService::class.java).create() }
    val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() } }
    val sessionToken = SessionToken(app, ComponentName(app, PlaybackService::class.java))
    /** Another client of the session, reading the queue as Android Auto would. */
    val player: MediaController by lazy { MediaController.Builder(app, sessionToken).buildAsync().also { until { it.isDone } }.get() }

    /**
     * PlayerStatus.sponsors outlives a test, so it is emptied before each one.
     */
    @Before fun clean() = PlayerStatus.sponsors.clear()

    fun start(url: String = server.url): MainActivity {
        // The server goes into Store before the service and screen are created, so they start
        // against it.
        store.server = url
        service
        return screen.get()
    }

    @After fun stop() {
        // Screen first, then service, then the server process.
        screen.pause().stop().destroy()
        service.destroy()
        server.stop()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, moving its clock [stepMs] a turn, until [done]. */
    fun until(stepMs: Long = 0, done: () -> Boolean) {
        // Real time bounds the wait at 20 s. Each turn advances the looper's clock by stepMs, so
        // timers set well beyond 20 s of app time can still fire.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            idle(stepMs)
        }
    }

    fun view(id: Int): View = screen.get().findViewById(id)!!
    fun text(id: Int) = (view(id) as TextView).text.toString()
    fun tap(id: Int) { view(id).performClick(); idle() }
    fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }
    fun playing(title: String) = player.isPlaying && text(R.id.title) == title
}
