/*
 * Runs the media library service that plays unheard news stories, with sponsor clips between them,
 * on an ExoPlayer wrapped so that Previous calls goBack. buildPlaylist fetches the feed and builds
 * story and sponsor MediaItems. refill replaces the playlist when playback ends, while a timer and
 * settings changes call checkForNewStories, which inserts fresh stories into the live playlist.
 * The listener records start, complete and skip events for each item and flushes them on the
 * single io executor. Results that change the player are posted back through main. Media ids take
 * the forms story:<id> and sponsor:<version>:<tag>.
 */
package com.evsatix.app

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Interval of the repeating new-story check: 180000 ms is three minutes.
 */
const val NEW_STORY_CHECK_MS = 180000L

// Browse-tree ids.
const val ROOT_ID = "root"
/**
 * Media id of the single playable browse entry; onGetItem answers with it whatever id is asked
 * for.
 */
const val UNHEARD_ID = "unheard"

@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    private lateinit var store: Store
    private lateinit var api: Api
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * The item and index last seen by onMediaItemTransition, so that the next transition knows
     * what was left and whether a seek moved forward.
     */
    private var current: MediaItem? = null
    private var currentIndex = -1
    /**
     * Prevents overlapping refills, and also blocks the new-story check while a whole new playlist
     * is being fetched.
     */
    private var refilling = false
    /**
     * Counts consecutive retried errors; it goes back to 0 whenever playback actually starts.
     */
    private var errorRetries = 0
    /**
     * True while a new-story fetch is in flight, so the timer and settings changes do not start a
     * second one.
     */
    private var checking = false
    /**
     * Keyed by story media id: addNewStories uses the publish times to find the newest queued
     * story, and applySourceChoice uses the feeds.
     */
    private val pubTimes = HashMap<String, Long>()
    private val storyFeeds = HashMap<String, String>()

    /**
     * Reschedules itself after each run, so the check repeats every NEW_STORY_CHECK_MS until
     * onDestroy removes it.
     */
    private val newStoryCheck = object : Runnable {
        override fun run() {
            checkForNewStories()
            main.postDelayed(this, NEW_STORY_CHECK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        api = Api(store)

        // Speech audio with audio focus handled by the player (the true flag), a pause when
        // headphones are unplugged, and a network wake lock so streaming goes on with the screen
        // off.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(listener)

        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The session gets the BackAwarePlayer wrapper, so Previous commands from controllers
        // reach goBack, while the listener stays on the raw player.
        session = MediaLibrarySession.Builder(this, BackAwarePlayer(player), callback)
            .setSessionActivity(open)
            .build()

        // The first check runs one interval after creation; after that the runnable keeps
        // rescheduling itself.
        main.postDelayed(newStoryCheck, NEW_STORY_CHECK_MS)
        // Settings changes reach the service through this hook, and onDestroy clears it.
        PlayerStatus.onSourcesChanged = { applySourceChoice() }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the app's task is swiped away, the service stops only if playback is not set to run
        // or nothing is queued; otherwise it keeps playing.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The timer and the settings hook are removed before the session and player are released.
        main.removeCallbacks(newStoryCheck)
        PlayerStatus.onSourcesChanged = null
        session.release()
        player.release()
        io.shutdown()
        super.onDestroy()
    }

    // --- feed building ---

    private fun withToken(url: String): String =
        if (store.token.isEmpty()) url else "$url?token=${Uri.encode(store.token)}"

    /** A source was turned on or off in settings: drop media not yet playing
        from sources that are now off, and pick up newly enabled ones. */
    private fun applySourceChoice() {
        // Walks from the end so that removing items does not shift indexes still to be visited.
        // The playing item is never removed, and a sponsor right after a story goes with it: a
        // story at 4 with a sponsor at 5 removes 4 until 6, the end being exclusive.
        for (i in player.mediaItemCount - 1 downTo 0) {
            // Sponsor items have no entry here and are skipped.
            val feed = storyFeeds[player.getMediaItemAt(i).mediaId] ?: continue
            if (!store.wants(feed) && i != player.currentMediaItemIndex) {
                val end = if (i + 1 < player.mediaItemCount &&
                    player.getMediaItemAt(i + 1).mediaId.startsWith("sponsor:")
                ) i + 2 else i + 1
                player.removeMediaItems(i, end)
            }
        }
        // Fetches again so that stories from newly enabled sources get inserted; this does nothing
        // unless playback is running over a queued playlist.
        checkForNewStories()
    }

    /**
     * Also records the story's sponsor, publish time and feed under its media id, which
     * insertStories, addNewStories and applySourceChoice read later.
     */
    private fun storyItem(s: Story, sp: Sponsor?): MediaItem {
        if (sp != null) PlayerStatus.sponsors["story:${s.id}"] = sp
        pubTimes["story:${s.id}"] = s.pubTs
        storyFeeds["story:${s.id}"] = s.feed
        return MediaItem.Builder()
            .setMediaId("story:${s.id}")
            .setUri(withToken(s.audioUrl))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(s.title)
                    .setArtist(s.source)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS)
                    .setIsPlayable(true).setIsBrowsable(false)
                    .build()
            )
            .build()
    }

    private fun sponsorItem(sp: Sponsor, tag: String): MediaItem {
        // The tag keeps ids unique when the same sponsor version appears several times in one
        // playlist.
        val id = "sponsor:${sp.version}:$tag"
        PlayerStatus.sponsors[id] = sp
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(withToken(sp.audioUrl))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("A word from our sponsor")
                    .setArtist(sp.label)
                    .setIsPlayable(true).setIsBrowsable(false)
                    .build()
            )
            .build()
    }

    private fun buildPlaylist(): List<MediaItem> {
        // Runs on io. A failure is shown on the status line and gives an empty list, so callers
        // never see the exception.
        val feed = try {
            api.fetchFeed()
        } catch (e: Exception) {
            main.post { PlayerStatus.set("Cannot reach server: ${e.message}") }
            return emptyList()
        }
        // Heard stories and stories from sources that are turned off are dropped before ordering
        // by publish time.
        val unheard = feed.stories.filter { !store.isHeard(it.id) && store.wants(it.feed) }
        val ordered = if (store.newestFirst) unheard.sortedByDescending { it.pubTs }
                      else unheard.sortedBy { it.pubTs }
        val items = ArrayList<MediaItem>()
        ordered.forEachIndexed { i, s ->
            val sp = feed.sponsorAfter(s, i)
            items.add(storyItem(s, sp))
            // Every story that has a sponsor is followed by it except the last, so the playlist
            // never ends on a sponsor; three stories give story, sponsor, story, sponsor, story.
            if (sp != null && i < ordered.size - 1) items.add(sponsorItem(sp, i.toString()))
        }
        // Posted to main, as is every PlayerStatus.set made from io.
        main.post {
            PlayerStatus.set(
                if (ordered.isEmpty()) "You're all caught up. No new stories."
                else "${ordered.size} unheard ${if (ordered.size == 1) "story" else "stories"}"
            )
        }
        return items
    }

    /** Every few minutes, pick up stories fetched since the player was told. */
    private fun checkForNewStories() {
        // Skipped while a fetch or refill is running, when paused, with an empty playlist, or
        // after the playlist ended; refill covers that last case.
        if (checking || refilling || !player.playWhenReady ||
            player.mediaItemCount == 0 || player.playbackState == Player.STATE_ENDED) return
        checking = true
        io.execute {
            // Failures are ignored here; the next timer tick tries again.
            val feed = try { api.fetchFeed() } catch (e: Exception) { null }
            main.post {
                // Cleared on main, where it was set. addNewStories checks the player's state again
                // because it may have changed during the fetch.
                checking = false
                feed?.let { addNewStories(it) }
            }
        }
    }

    private fun addNewStories(feed: Feed) {
        val n = player.mediaItemCount
        if (n == 0 || player.playbackState == Player.STATE_ENDED) return
        // Ids already queued, so that stories added earlier are not added twice.
        val inPlaylist = (0 until n).mapTo(HashSet()) { player.getMediaItemAt(it).mediaId }
        val fresh = feed.stories.filter {
            !store.isHeard(it.id) && store.wants(it.feed) && "story:${it.id}" !in inPlaylist
        }
        if (fresh.isEmpty()) return
        // Newest publish time among queued stories, or 0 if none is known; sponsor ids have no
        // entry and add nothing.
        val latestPubTs = inPlaylist.mapNotNull { pubTimes[it] }.maxOrNull() ?: 0L
        // Only in newest-first mode do stories newer than everything queued jump ahead; in
        // oldest-first mode every fresh story goes to the end. Example: with the newest queued at
        // 1000, fresh stories at 1200 and 900 split into close [1200] and rest [900].
        val (close, rest) = if (store.newestFirst)
            fresh.partition { it.pubTs > latestPubTs }
        else Pair(emptyList(), fresh)
        // stories not newer than the playlist go at its end
        if (rest.isNotEmpty()) {
            val ordered = if (store.newestFirst) rest.sortedByDescending { it.pubTs }
                          else rest.sortedBy { it.pubTs }
            // Appending first leaves the current index unchanged, and so the insert position
            // computed below.
            insertStories(player.mediaItemCount, ordered, feed)
        }
        // genuinely fresher stories jump right after the current one
        if (close.isNotEmpty()) {
            val cur = player.currentMediaItemIndex
            val curIsStory = player.getMediaItemAt(cur).mediaId.startsWith("story:")
            val hasSponsor = cur + 1 < player.mediaItemCount &&
                player.getMediaItemAt(cur + 1).mediaId.startsWith("sponsor:")
            // If the current story is followed by its sponsor, the insert goes after that sponsor
            // so the pair stays together: current 2 with a sponsor at 3 gives position 4.
            val pos = if (curIsStory && hasSponsor) cur + 2 else cur + 1
            insertStories(pos, close.sortedByDescending { it.pubTs }, feed)
            PlayerStatus.set("${close.size} new ${if (close.size == 1) "story" else "stories"} coming up")
        }
    }

    /** Insert ordered stories (plus sponsor rules) at a playlist position. */
    private fun insertStories(at: Int, stories: List<Story>, feed: Feed) {
        val items = ArrayList<MediaItem>()
        // A story just before the insert point has no sponsor item after it. If it has a sponsor
        // recorded, that sponsor is added first so it still follows the story once more stories
        // come after it; the nanoTime tag keeps its id unique.
        if (at > 0) {
            val prev = player.getMediaItemAt(at - 1).mediaId
            if (prev.startsWith("story:")) {
                PlayerStatus.sponsors[prev]?.let { items.add(sponsorItem(it, "a${System.nanoTime()}")) }
            }
        }
        stories.forEachIndexed { i, s ->
            val sp = feed.sponsorAfter(s, i)
            items.add(storyItem(s, sp))
            // Only when inserting at the very end does the last inserted story go without its
            // sponsor, following buildPlaylist's rule of not ending on a sponsor.
            if (sp != null && (i < stories.size - 1 || at < player.mediaItemCount))
                items.add(sponsorItem(sp, "n${s.id}"))
        }
        player.addMediaItems(at, items)
    }

    /** Back after a few seconds of a story restarts it; otherwise, previous story. */
    private fun goBack() {
        // More than 3000 ms into a story, Back restarts it. Earlier in a story, or on a sponsor,
        // it goes to the previous story and skips sponsors: from a sponsor at 3 with a story at 2,
        // it seeks to 2.
        val i = player.currentMediaItemIndex
        if (player.mediaItemCount == 0 || i == -1) return
        if (player.getMediaItemAt(i).mediaId.startsWith("story:") && player.currentPosition > 3000) {
            player.seekTo(0)
            return
        }
        var j = i - 1
        // Searches backward for a story; if there is none, the current item restarts at position
        // 0.
        while (j >= 0 && !player.getMediaItemAt(j).mediaId.startsWith("story:")) j--
        if (j >= 0) player.seekTo(j, 0L) else player.seekTo(0)
        // an idle player must be prepared again before it can play
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    // --- player listener: completion/skip accounting + auto-refill ---

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            val prev = current
            val prevIndex = currentIndex
            val newIndex = player.currentMediaItemIndex
            // Only a real change of item counts. An automatic advance records the item that was
            // left as complete, a forward seek records it as a skip, and a backward seek records
            // nothing.
            if (prev != null && prev.mediaId != item?.mediaId) {
                when (reason) {
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> record(prev, "complete")
                    // a seek counts as a skip only if it moved forward
                    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> if (newIndex > prevIndex) record(prev, "skip")
                }
            }
            current = item
            currentIndex = newIndex
            // Each new item records a start event, and the browse root is refreshed so its unheard
            // count updates.
            if (item != null) record(item, "start")
            session.notifyChildrenChanged(ROOT_ID, 1, null)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The last item gets its complete event here because no transition follows it; refill
            // then fetches a new playlist.
            if (playbackState != Player.STATE_ENDED) return
            val last = current ?: return
            record(last, "complete")
            current = null
            currentIndex = -1
            session.notifyChildrenChanged(ROOT_ID, 1, null)
            refill()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) errorRetries = 0
        }

        override fun onPlayerError(error: PlaybackException) {
            // an item returned a bad HTTP status; skip past it instead of stalling
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                player.hasNextMediaItem()) {
                player.seekToNextMediaItem()
                player.prepare()
                return
            }
            // retry a limited number of times instead of stopping cold
            if (errorRetries++ < 30) {
                PlayerStatus.set("Connection problem, retrying...")
                main.postDelayed({ player.prepare() }, 5_000)
            } else {
                PlayerStatus.set("Playback stopped: ${error.message}")
            }
        }
    }

    /**
     * Turns a media id into events. For story:42, complete or skip marks story 42 heard, and every
     * phase queues story_<phase>. Sponsor ids queue sponsor_<phase> with the version, and any
     * other id, such as UNHEARD_ID, records nothing. Each recorded event starts a flush on io.
     */
    private fun record(item: MediaItem, phase: String) {
        val parts = item.mediaId.split(":")
        when (parts[0]) {
            "story" -> {
                val storyId = parts[1].toLong()
                if (phase != "start") store.markHeard(storyId)
                store.queueEvent("story_$phase", storyId, null)
            }
            "sponsor" ->
                store.queueEvent("sponsor_$phase", null, parts[1])
            else -> return
        }
        io.execute { api.flushEvents() }
    }

    private fun refill() {
        // refilling blocks further refills and new-story checks until the listener below has run
        // on main.
        if (refilling) return
        refilling = true
        val f = Futures.submit(Callable { buildPlaylist() }, io)
        // The listener runs through main.post, so the player is changed on the main thread.
        f.addListener({
            refilling = false
            // A failed or empty result leaves the ended playlist as it is; buildPlaylist has
            // already set the status line for both cases.
            val items = try { f.get() } catch (e: Exception) { emptyList() }
            if (items.isNotEmpty()) {
                player.setMediaItems(items)
                player.prepare()
                player.play()
            }
        }, { main.post(it) })
    }

    // --- media browser ---

    private val callback = object : MediaLibrarySession.Callback {
        // The browse tree is one root folder whose only child is the unheard entry.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val root = MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setIsBrowsable(true).setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                ).build()
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        // Ignores parentId and paging and always answers with the one unheard entry. It runs on io
        // because describeUnheard fetches the feed.
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            parentId: String, page: Int, pageSize: Int, params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            Futures.submit(
                Callable { LibraryResult.ofItemList(ImmutableList.of(describeUnheard()), params) },
                io
            )

        // Any media id resolves to the default unheard entry.
        override fun onGetItem(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(unheardItem(), null))

        /** Whatever was requested, play a freshly built playlist. */
        override fun onAddMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.submit(Callable { buildPlaylist().toMutableList() }, io)

        // Resumption plays a fresh playlist from its first item at position 0. check throws when
        // the list is empty, so the future fails instead of resuming with nothing.
        override fun onPlaybackResumption(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaItemsWithStartPosition> =
            Futures.submit(
                Callable {
                    val items = buildPlaylist()
                    check(items.isNotEmpty()) { "nothing to play" }
                    MediaItemsWithStartPosition(items, 0, 0L)
                },
                io
            )
    }

    // routes the session's previous commands to goBack()
    private inner class BackAwarePlayer(p: Player) : ForwardingPlayer(p) {
        override fun seekToPrevious() = goBack()
        override fun seekToPreviousMediaItem() = goBack()
    }

    /**
     * The default title is used where no count is known; the subtitle fills both the subtitle and
     * the artist.
     */
    private fun unheardItem(title: String = "Play unheard news", subtitle: String? = null): MediaItem =
        MediaItem.Builder()
            .setMediaId(UNHEARD_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title).setSubtitle(subtitle).setArtist(subtitle)
                    .setIsPlayable(true).setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build()
            ).build()

    /**
     * Fetches the feed on each call and counts the stories buildPlaylist would include; any
     * failure becomes an entry that asks the user to try again.
     */
    private fun describeUnheard(): MediaItem = try {
        val n = api.fetchFeed().stories.count { !store.isHeard(it.id) && store.wants(it.feed) }
        when (n) {
            0 -> unheardItem("You're all caught up", "Tap to check for new stories")
            1 -> unheardItem("Play 1 unheard story")
            else -> unheardItem("Play $n unheard stories")
        }
    } catch (e: Exception) {
        unheardItem("Cannot reach the news server", "Tap to try again")
    }
}
