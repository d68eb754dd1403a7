// Stands in for androidx.media3, which no registry here serves: the player members NewsReader calls.
package androidx.media3.common

/**
 * Declares only part of the library's Player interface, so code calling any other Player member
 * compiles against the library but not against this stub.
 */
interface Player {
    val playWhenReady: Boolean
    val isPlaying: Boolean
    val playbackState: Int
    val mediaItemCount: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    val currentPosition: Long
    val duration: Long
    fun getMediaItemAt(index: Int): MediaItem
    fun setMediaItem(item: MediaItem) = setMediaItems(listOf(item))
    fun setMediaItems(items: List<MediaItem>)
    fun addMediaItems(index: Int, items: List<MediaItem>)
    fun removeMediaItems(fromIndex: Int, toIndex: Int)
    fun hasNextMediaItem(): Boolean
    fun seekTo(positionMs: Long)
    fun seekTo(index: Int, positionMs: Long)
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun seekToPrevious()
    fun prepare()
    fun play()
    fun pause()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun release()

    interface Listener {
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val MEDIA_ITEM_TRANSITION_REASON_AUTO = 1
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK = 2
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}

/** Hands every call to the wrapped player. */
open class ForwardingPlayer(player: Player) : Player by player
