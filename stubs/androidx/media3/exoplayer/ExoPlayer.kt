// Stands in for androidx.media3's ExoPlayer, which no registry here serves, and for the device's audio
// output. It keeps the playlist for real and "plays" each item for a time taken from its length:
// prepare() GETs the item's URI on a background thread, and every BYTES_PER_MS bytes are a millisecond.
// The position moves with the main looper's clock; every listener call happens on the main looper.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

const val BYTES_PER_MS = 16

class ExoPlayer private constructor() : Player {
    /**
     * Each setter here returns the builder and drops its argument, so audio focus, pausing when
     * the output becomes noisy and the wake lock go unhandled, unlike ExoPlayer, whose builder
     * applies them to the player it builds.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun setAudioAttributes(attributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handle: Boolean) = this
        fun setWakeMode(mode: Int) = this
        fun build() = ExoPlayer()
    }

    private val items = ArrayList<MediaItem>()
    private val listeners = ArrayList<Player.Listener>()
    private val main = Handler(Looper.getMainLooper())
    private var base = 0L // position when the clock last restarted
    private var since = 0L
    private var loads = 0 // a load whose number is no longer this is stale
    override var playWhenReady = false; private set
    override var playbackState = Player.STATE_IDLE; private set
    override var currentMediaItemIndex = 0; private set
    override var duration = C.TIME_UNSET; private set
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    override val mediaItemCount get() = items.size
    override val currentMediaItem get() = items.getOrNull(currentMediaItemIndex)
    override val currentPosition get() =
        if (isPlaying) minOf(base + SystemClock.uptimeMillis() - since, duration) else base

    override fun getMediaItemAt(index: Int) = items[index]
    override fun hasNextMediaItem() = currentMediaItemIndex + 1 < items.size

    private fun tell(call: (Player.Listener) -> Unit) = listeners.toList().forEach(call)

    /** Runs [change] with the position frozen, then restarts the clock and the end-of-item timer. */
    private fun changed(change: () -> Unit) {
        val was = isPlaying
        base = currentPosition
        change()
        since = SystemClock.uptimeMillis()
        main.removeCallbacks(ending)
        if (isPlaying) main.postDelayed(ending, duration - base)
        if (isPlaying != was) tell { it.onIsPlayingChanged(isPlaying) }
    }

    private fun state(value: Int) {
        if (value == playbackState) return
        changed { playbackState = value }
        tell { it.onPlaybackStateChanged(value) }
    }

    private val ending = Runnable {
        if (hasNextMediaItem()) moveTo(currentMediaItemIndex + 1, 0, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO)
        else state(Player.STATE_ENDED)
    }

    private fun load() {
        val item = currentMediaItem ?: return state(Player.STATE_ENDED)
        val load = ++loads
        state(Player.STATE_BUFFERING)
        duration = C.TIME_UNSET
        Thread {
            val result: Any = try {
                val c = URL(item.localConfiguration!!.uri.toString()).openConnection() as HttpURLConnection
                try {
                    if (c.responseCode == 200) c.inputStream.use { it.readBytes().size.toLong() / BYTES_PER_MS }
                    else PlaybackException("Server said ${c.responseCode}", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                } finally {
                    c.disconnect()
                }
            } catch (e: IOException) {
                PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
            main.post {
                if (load != loads) return@post
                if (result is Long) {
                    changed { duration = result }
                    state(Player.STATE_READY)
                } else {
                    state(Player.STATE_IDLE)
                    tell { it.onPlayerError(result as PlaybackException) }
                }
            }
        }.start()
    }

    private fun moveTo(index: Int, positionMs: Long, reason: Int) {
        val other = index != currentMediaItemIndex
        changed { currentMediaItemIndex = index; base = positionMs }
        if (other) tell { it.onMediaItemTransition(currentMediaItem, reason) }
        if (playbackState != Player.STATE_IDLE && (other || playbackState == Player.STATE_ENDED)) load()
    }

    override fun setMediaItems(items: List<MediaItem>) {
        changed { this.items.clear(); this.items.addAll(items); currentMediaItemIndex = 0; base = 0 }
        tell { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
        if (playbackState != Player.STATE_IDLE) load()
    }

    override fun addMediaItems(index: Int, items: List<MediaItem>) {
        if (this.items.isEmpty()) return setMediaItems(items)
        this.items.addAll(index, items)
        if (index <= currentMediaItemIndex) currentMediaItemIndex += items.size
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        repeat(toIndex - fromIndex) { items.removeAt(fromIndex) }
        if (currentMediaItemIndex >= toIndex) currentMediaItemIndex -= toIndex - fromIndex
        else if (currentMediaItemIndex >= fromIndex) {
            currentMediaItemIndex = -1 // the current item went: the one now in its place plays
            moveTo(minOf(fromIndex, items.size - 1).coerceAtLeast(0), 0, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
        }
    }

    override fun seekTo(positionMs: Long) = moveTo(currentMediaItemIndex, positionMs, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
    override fun seekTo(index: Int, positionMs: Long) = moveTo(index, positionMs, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
    override fun seekToNextMediaItem() { if (hasNextMediaItem()) seekTo(currentMediaItemIndex + 1, 0) }
    override fun seekToPreviousMediaItem() { if (currentMediaItemIndex > 0) seekTo(currentMediaItemIndex - 1, 0) }
    /**
     * At or under 3000 ms on the first item this does nothing, unlike ExoPlayer, which then seeks
     * to 0 in the current item; the 3000 ms is also fixed here rather than taken from the player's
     * maximum seek-to-previous position.
     */
    override fun seekToPrevious() = if (currentPosition > 3000) seekTo(0) else seekToPreviousMediaItem()

    override fun prepare() { if (playbackState == Player.STATE_IDLE) load() }
    override fun play() = changed { playWhenReady = true }
    override fun pause() = changed { playWhenReady = false }
    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun release() {
        loads++
        changed { playWhenReady = false; playbackState = Player.STATE_IDLE }
        listeners.clear()
    }
}
