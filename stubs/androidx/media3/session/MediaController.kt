// Stands in for androidx.media3's session library, which no registry here serves. Reads and transport
// calls go to the session's player; items asked for go through the session callback's
// onAddMediaItems, and commands given after them wait until they are in place.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import com.google.common.util.concurrent.ListenableFuture

open class MediaController internal constructor(internal val session: MediaSession, internal val info: MediaSession.ControllerInfo) :
    Player by session.player {
    private val player = session.player
    private val listeners = ArrayList<Player.Listener>()
    private val queue = ArrayDeque<() -> Unit>()
    private var busy = false

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> = MediaSession.connect(token, ::MediaController)
    }

    private fun then(command: () -> Unit) {
        queue.addLast(command)
        while (!busy) (queue.removeFirstOrNull() ?: return)()
    }

    /** Holds later commands until [ask]'s future is done; a failed future changes nothing. */
    private fun <T> await(ask: () -> ListenableFuture<T>, apply: (T) -> Unit) = then {
        busy = true
        val future = ask()
        future.addListener({
            busy = false
            try { future.get() } catch (e: Exception) { null }?.let(apply)
            then {}
        }, { MediaSession.main.post(it) })
    }

    override fun setMediaItem(item: MediaItem) = setMediaItems(listOf(item))
    override fun setMediaItems(items: List<MediaItem>) =
        await({ session.callback.onAddMediaItems(session, info, items.toMutableList()) }) { player.setMediaItems(it) }
    override fun addMediaItems(index: Int, items: List<MediaItem>) =
        await({ session.callback.onAddMediaItems(session, info, items.toMutableList()) }) { player.addMediaItems(index, it) }
    override fun prepare() = then { player.prepare() }
    override fun pause() = then { player.pause() }
    override fun play() = then {
        if (player.mediaItemCount > 0) player.play()
        else await({ session.callback.onPlaybackResumption(session, info) }) {
            player.setMediaItems(it.mediaItems)
            player.seekTo(it.startIndex, it.startPositionMs)
            player.prepare()
            player.play()
        }
    }

    override fun addListener(listener: Player.Listener) { listeners += listener; player.addListener(listener) }
    override fun removeListener(listener: Player.Listener) { listeners -= listener; player.removeListener(listener) }
    /**
     * Release here only detaches this controller's listeners, and later calls still reach the
     * session's player, unlike MediaController, whose release ends its connection to the session.
     */
    override fun release() { listeners.toList().forEach(::removeListener) }
}

/** What Android Auto browses with. */
class MediaBrowser private constructor(session: MediaSession, info: MediaSession.ControllerInfo, internal val listener: Listener?) :
    MediaController(session, info) {
    private val library = session as MediaLibrarySession

    init { session.browsers += this }

    interface Listener {
        fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {}
    }

    class Builder(private val context: Context, private val token: SessionToken) {
        private var listener: Listener? = null
        fun setListener(listener: Listener) = apply { this.listener = listener }
        fun buildAsync(): ListenableFuture<MediaBrowser> =
            MediaSession.connect(token) { session, info -> MediaBrowser(session, info, listener) }
    }

    fun getLibraryRoot(params: LibraryParams?) = library.library.onGetLibraryRoot(library, info, params)
    fun getChildren(parentId: String, page: Int, pageSize: Int, params: LibraryParams?) =
        library.library.onGetChildren(library, info, parentId, page, pageSize, params)
    fun getItem(mediaId: String) = library.library.onGetItem(library, info, mediaId)

    override fun release() { session.browsers -= this; super.release() }
}
