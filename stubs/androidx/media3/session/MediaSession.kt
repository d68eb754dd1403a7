// Stands in for androidx.media3's session library, which no registry here serves. A built session
// registers under its service's class; a controller for that class connects once it is there (on
// Android the system creates the service when a controller binds; here the host does).
package androidx.media3.session

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?
    override fun onBind(intent: Intent?): IBinder? = null
}

class SessionToken(@Suppress("UNUSED_PARAMETER") context: Context, component: ComponentName) {
    internal val service: String = component.className
}

open class MediaSession internal constructor(
    private val service: MediaSessionService, val player: Player, internal val callback: Callback,
) {
    var sessionActivity: PendingIntent? = null
        internal set
    internal val browsers = ArrayList<MediaBrowser>()

    init {
        sessions[service.javaClass.name] = this
        waiting.remove(service.javaClass.name)?.forEach { connect -> main.post { connect(this) } }
    }

    fun release() {
        sessions.remove(service.javaClass.name, this)
    }

    interface Callback {
        fun onAddMediaItems(
            mediaSession: MediaSession, controller: ControllerInfo, mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems)

        fun onPlaybackResumption(
            mediaSession: MediaSession, controller: ControllerInfo,
        ): ListenableFuture<MediaItemsWithStartPosition> = Futures.immediateFailedFuture(UnsupportedOperationException())
    }

    class ControllerInfo internal constructor()

    class MediaItemsWithStartPosition(val mediaItems: List<MediaItem>, val startIndex: Int, val startPositionMs: Long)

    internal companion object {
        val main = Handler(Looper.getMainLooper())
        private val sessions = HashMap<String, MediaSession>()
        private val waiting = HashMap<String, MutableList<(MediaSession) -> Unit>>()

        /** Completes on the main looper with [make] of the session that the token's service hands out. */
        fun <T> connect(token: SessionToken, make: (MediaSession, ControllerInfo) -> T): ListenableFuture<T> {
            val future = SettableFuture.create<T>()
            val info = ControllerInfo()
            val connect = { built: MediaSession ->
                built.service.onGetSession(info)?.let { future.set(make(it, info)) }
                    ?: future.setException(SecurityException("The session refused the controller"))
                Unit
            }
            sessions[token.service]?.let { main.post { connect(it) } } ?: waiting.getOrPut(token.service, ::ArrayList).add(connect)
            return future
        }
    }
}
