// Stands in for androidx.media3's session library, which no registry here serves: the browsable session
// that Android Auto reads.
package androidx.media3.session

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

abstract class MediaLibraryService : MediaSessionService() {
    abstract override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession?

    class LibraryParams

    class MediaLibrarySession private constructor(service: MediaLibraryService, player: Player, internal val library: Callback) :
        MediaSession(service, player, library) {

        class Builder(private val service: MediaLibraryService, private val player: Player, private val callback: Callback) {
            private var activity: android.app.PendingIntent? = null
            fun setSessionActivity(intent: android.app.PendingIntent) = apply { activity = intent }
            fun build() = MediaLibrarySession(service, player, callback).also { it.sessionActivity = activity }
        }

        fun notifyChildrenChanged(parentId: String, itemCount: Int, params: LibraryParams?) =
            browsers.toList().forEach { b -> main.post { b.listener?.onChildrenChanged(b, parentId, itemCount, params) } }

        interface Callback : MediaSession.Callback {
            /**
             * Each default here fails its future with an exception, unlike media3, whose defaults
             * complete it with a LibraryResult holding a not-supported error code; this
             * LibraryResult has no result code at all.
             */
            fun onGetLibraryRoot(
                session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?,
            ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFailedFuture(UnsupportedOperationException())

            fun onGetChildren(
                session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
                parentId: String, page: Int, pageSize: Int, params: LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.immediateFailedFuture(UnsupportedOperationException())

            fun onGetItem(
                session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String,
            ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFailedFuture(UnsupportedOperationException())
        }
    }
}

class LibraryResult<V> private constructor(val value: V?, val params: MediaLibraryService.LibraryParams?) {
    companion object {
        fun ofItem(item: MediaItem, params: MediaLibraryService.LibraryParams?) = LibraryResult(item, params)
        fun ofItemList(items: List<MediaItem>, params: MediaLibraryService.LibraryParams?) =
            LibraryResult(ImmutableList.copyOf(items), params)
    }
}
