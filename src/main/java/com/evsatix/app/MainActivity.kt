/*
 * Drives the player screen from the PlaybackService session through a MediaController: onStart
 * builds the controller asynchronously, onStop releases it, and every control tap does nothing
 * while it is null. show() redraws the title, progress, play button and sponsor card from the
 * controller. It runs on each player event, on the one-second tick and once the controller
 * connects. The update check and the download run on the single io thread and post their results
 * to the main handler, and update() acts only on a Release that an earlier check stored. The
 * settings dialog writes Store directly and signals PlayerStatus only when the set of excluded
 * sources changes.
 */
package com.evsatix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

/** The player screen: now playing, the controls, the status line, the sponsor card,
 *  the update banner and the settings dialog. */
class MainActivity : Activity() {

    /**
     * Created in onCreate; the settings dialog and the update calls read and write it.
     */
    private lateinit var store: Store
    /**
     * Set only when a connect started by the current onStart completes, and cleared in onStop; the
     * buttons and show() treat null as nothing to control.
     */
    private var controller: MediaController? = null
    /**
     * The pending connect. onStart's callback compares against it by identity, so a result
     * arriving after onStop, or after a newer onStart, is not adopted.
     */
    private var connecting: ListenableFuture<MediaController>? = null
    /**
     * Stored by checkForUpdate only for a strictly newer version; until then the Update tap
     * returns at once.
     */
    private var release: Release? = null
    /**
     * Set in onDestroy and handed to Updater.download as the { !destroyed } check, which the
     * download consults from the io thread.
     */
    private var destroyed = false
    /**
     * One thread, so the update check and any download run one after another in the order they are
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Brings io results back to the UI thread and schedules the progress tick.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Each view resolves on first use, which has to come after setContentView in onCreate; the !!
     * turns a missing id into an immediate exception.
     */
    private val titleView by lazy { findViewById<TextView>(R.id.title)!! }
    private val subtitle by lazy { findViewById<TextView>(R.id.subtitle)!! }
    private val progress by lazy { findViewById<ProgressBar>(R.id.progress)!! }
    private val elapsed by lazy { findViewById<TextView>(R.id.elapsed)!! }
    private val remaining by lazy { findViewById<TextView>(R.id.remaining)!! }
    private val play by lazy { findViewById<Button>(R.id.play)!! }
    private val status by lazy { findViewById<TextView>(R.id.status)!! }
    private val sponsor by lazy { findViewById<View>(R.id.sponsor)!! }
    private val sponsorName by lazy { findViewById<TextView>(R.id.sponsorName)!! }
    private val updateText by lazy { findViewById<TextView>(R.id.updateText)!! }

    /**
     * Registered on each new controller in onStart; it goes away with the controller released in
     * onStop.
     */
    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = show()
        override fun onPlaybackStateChanged(playbackState: Int) = show()
        override fun onIsPlayingChanged(isPlaying: Boolean) = show()
    }

    // The progress follows the player once a second while the screen shows.
    private val tick = object : Runnable {
        override fun run() {
            show()
            // Re-posts itself, so one run() from onStart keeps it going until onStop removes it.
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = Store(this)
        play.setOnClickListener {
            // Taps before the controller connects, or after onStop, are ignored. Example: with
            // items queued and playWhenReady true the tap pauses, and with an empty queue it
            // always calls play.
            val c = controller ?: return@setOnClickListener
            // On an empty queue the session's playback resumption builds the unheard playlist.
            if (c.mediaItemCount == 0 || !c.playWhenReady) c.play() else c.pause()
        }
        // Previous uses seekToPrevious, which leaves the player to choose between restarting the
        // current item and moving back (PlayerTest expects a restart after three seconds); next
        // always moves to the next item.
        findViewById<View>(R.id.previous)!!.setOnClickListener { controller?.seekToPrevious() }
        findViewById<View>(R.id.next)!!.setOnClickListener { controller?.seekToNextMediaItem() }
        findViewById<View>(R.id.refresh)!!.setOnClickListener {
            // The session's onAddMediaItems turns this item into a fresh playlist.
            controller?.run {
                // A bare item carrying only UNHEARD_ID replaces the whole queue, then prepare and
                // play start the rebuilt playlist.
                setMediaItem(MediaItem.Builder().setMediaId(UNHEARD_ID).build())
                prepare()
                play()
            }
        }
        findViewById<View>(R.id.settings)!!.setOnClickListener { openSettings() }
        sponsor.setOnClickListener {
            // The link comes from PlayerStatus.sponsors, keyed by the current media id; a story, a
            // sponsor without a url, or no controller opens nothing.
            val url = controller?.currentMediaItem?.let { PlayerStatus.sponsors[it.mediaId] }?.url
            if (url != null) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        findViewById<View>(R.id.update)!!.setOnClickListener { update() }
    }

    override fun onStart() {
        super.onStart()
        val future = MediaController.Builder(
            this, SessionToken(this, ComponentName(this, PlaybackService::class.java))
        ).buildAsync()
        connecting = future
        future.addListener({
            // Runs on the main thread via mainExecutor. If onStop has cleared connecting or a
            // later onStart replaced it, the identity test fails and this controller is not kept.
            if (connecting === future) {
                controller = future.get().also { it.addListener(listener) }
                show()
            }
        }, mainExecutor)
        // Status text is pushed while the screen is started, and it is also set once now so it
        // does not wait for the next change; onStop unhooks it.
        PlayerStatus.onChange = { status.text = PlayerStatus.text }
        status.text = PlayerStatus.text
        // Starts the tick loop and draws at once, before the controller connects, with the
        // fallback title and zero times.
        tick.run()
        // Checked on every start, so the banner follows the server's latest release each time the
        // screen returns.
        checkForUpdate()
    }

    override fun onStop() {
        // Ends the tick and the status pushes. Clearing connecting before the release keeps a
        // connect that is still pending from being adopted after stop.
        main.removeCallbacks(tick)
        PlayerStatus.onChange = null
        connecting = null
        controller?.release()
        controller = null
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        // shutdown accepts no new work but lets a check or download already queued finish.
        io.shutdown()
        super.onDestroy()
    }

    private fun show() {
        val c = controller
        val item = c?.currentMediaItem
        // Without a current item the title falls back to the app name and the subtitle to empty.
        titleView.text = item?.mediaMetadata?.title ?: getString(R.string.app_name)
        subtitle.text = item?.mediaMetadata?.artist ?: ""
        // Negative durations, such as C.TIME_UNSET while the length is unknown, become 0, and the
        // position is clamped into 0..duration. With duration 0 the bar is empty and both clocks
        // read 0:00.
        val duration = (c?.duration ?: 0L).coerceAtLeast(0L)
        val position = (c?.currentPosition ?: 0L).coerceIn(0L, duration)
        // Milliseconds go into the bar as Int, so max and progress stay exact for any duration
        // under about 24 days.
        progress.max = duration.toInt()
        progress.progress = position.toInt()
        elapsed.text = clock(position)
        // Example: duration 5000 and position 2600 show 0:02 and -0:02, since both clocks round
        // down to whole seconds.
        remaining.text = "-" + clock(duration - position)
        // Follows playWhenReady rather than isPlaying, so the button shows Pause while buffering
        // or stalled but still meant to play.
        val playing = c?.playWhenReady == true
        play.setCompoundDrawablesRelativeWithIntrinsicBounds(if (playing) R.drawable.ic_pause else R.drawable.ic_play, 0, 0, 0)
        play.text = if (playing) "Pause" else "Play"
        // The card shows only while the current media id is a key of PlayerStatus.sponsors, and it
        // shows that sponsor's label.
        val sp = item?.let { PlayerStatus.sponsors[it.mediaId] }
        sponsor.visibility = if (sp != null) View.VISIBLE else View.GONE
        sponsorName.text = sp?.label
    }

    /**
     * Minutes are not wrapped into hours: 125_000 gives 2:05 and 3_725_000 gives 62:05.
     */
    private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    // --- update banner ---

    private fun banner(visible: Boolean) {
        (updateText.parent as View).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun checkForUpdate() {
        io.execute {
            // An unreachable server leaves the banner hidden.
            val r = try { Updater.latest(store) } catch (e: Exception) { null }
            main.post {
                // Only a version code strictly higher than the installed one shows the banner;
                // equal or lower codes hide it, while release keeps the last newer one seen.
                if (r != null && r.code > Updater.installedCode(this)) {
                    release = r
                    updateText.text = "Version ${r.name} is available (you have ${Updater.installedName(this)})"
                    banner(true)
                } else banner(false)
            }
        }
    }

    /**
     * Needs a release from checkForUpdate. Without install permission it opens the system page for
     * this package and asks for a second tap instead of downloading.
     */
    private fun update() {
        val r = release ?: return
        if (!Updater.mayInstall(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            updateText.text = "Allow NewsReader to install apps, then tap Update again"
            return
        }
        io.execute {
            try {
                // Runs on io. Progress percentages are posted to the banner text, and the {
                // !destroyed } check lets Updater see whether the activity still exists.
                val f = Updater.download(this, store, r, { !destroyed }) { pct ->
                    main.post { updateText.text = "Downloading $pct%" }
                }
                // A null file installs nothing and leaves the last text shown. Install runs on the
                // main thread, and its failure message, like a download failure, replaces the
                // banner text.
                if (f != null) main.post {
                    try { Updater.install(this, f) } catch (e: Exception) { updateText.text = e.message }
                }
            } catch (e: Exception) {
                main.post { updateText.text = e.message }
            }
        }
    }

    // --- settings ---

    private fun openSettings() {
        // The form's children are, in order: server, name, token, newest-first, then one checkbox
        // per known source. SettingsTest reaches them by these indexes, so reordering them breaks
        // it.
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        fun field(hint: String, value: String) =
            EditText(this).apply { this.hint = hint; setText(value); form.addView(this) }
        fun check(label: String, on: Boolean) =
            CheckBox(this).apply { text = label; isChecked = on; form.addView(this) }
        val server = field("Server", store.server)
        val name = field("Your name", store.name)
        val token = field("Token", store.token)
        val newest = check("Newest stories first", store.newestFirst)
        // Pairs each known source key with its checkbox, which starts ticked when Store currently
        // wants that source.
        val sources = store.knownSources.map { it.key to check(it.name, store.wants(it.key)) }
        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                store.server = server.text.toString()
                // Raw field text goes to Store; SettingsTest types " Ann " and reads back "Ann",
                // so any trimming is Store's.
                store.name = name.text.toString()
                store.token = token.text.toString()
                store.newestFirst = newest.isChecked
                // The new exclusion set is built only from known sources, so it replaces the old
                // set whole. Each unchecked box adds its key, and an excluded key no longer among
                // the known sources drops out.
                val excluded = sources.filter { !it.second.isChecked }.map { it.first }.toSet()
                // Saving without changing sources does not rebuild the queue; only a real change
                // calls onSourcesChanged, if it is set.
                if (excluded != store.excludedSources) {
                    store.excludedSources = excluded
                    PlayerStatus.onSourcesChanged?.invoke()
                }
            }
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Mark all unheard") { _, _ -> store.clearHeard() }
            .show()
    }
}
