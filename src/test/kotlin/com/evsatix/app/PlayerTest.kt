/*
 * Checks playlist building, the controls, listening events, refills and Android Auto browsing end
 * to end against the news server process. Queue entries are read through a second MediaController
 * as media ids such as story:2 and sponsor:7:0, and the tests expect a sponsor after every story
 * but the last.
 */
package com.evsatix.app

import android.widget.ProgressBar
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {

    @Test fun playOnAnEmptyQueueBuildsTheUnheardPlaylist() {
        // Newest first by default: story 2 (pub 200) leads, shared sponsor 7 follows it, and
        // nothing follows story 1, the last story.
        server.story(1, "city", 100).story(2, "city", 200).sponsor("7", null)
        // The trailing slash must still reach the server.
        start(server.url + "/") // typed with a trailing slash, as a new user might
        tap(R.id.play)
        until { playing("Story 2") }
        assertEquals(listOf("story:2", "sponsor:7:0", "story:1"), queue())
        assertEquals("2 unheard stories", text(R.id.status))
    }

    @Test fun oldestFirstWithTheFeedsSponsorBeforeSharedOnesAndNoneAfterTheLast() {
        // Oldest first. After science story 1 there is no science sponsor, so shared sponsor 8
        // plays. After city story 2, city sponsor 7 wins over 8. The last number in a sponsor id
        // counts the slots, 0 then 1.
        server.story(3, "science", 300).story(1, "science", 100).story(2, "city", 200)
            .sponsor("8", null).sponsor("7", "city")
        store.newestFirst = false
        start()
        tap(R.id.play)
        until { playing("Story 1") }
        assertEquals(listOf("story:1", "sponsor:8:0", "story:2", "sponsor:7:1", "story:3"), queue())
    }

    @Test fun heardAndExcludedStoriesAreLeftOut() {
        server.story(1, "city", 100).story(2, "city", 200).story(3, "science", 300)
        // With story 2 heard and the science feed excluded, only story 1 is left, and the status
        // uses the singular.
        store.markHeard(2)
        store.excludedSources = setOf("science")
        start()
        tap(R.id.refresh)
        until { playing("Story 1") }
        assertEquals(listOf("story:1"), queue())
        assertEquals("1 unheard story", text(R.id.status))
    }

    @Test fun anUnreachableServerIsShownInTheAppAndInAndroidAuto() {
        server.story(1, "city", 100)
        start()
        // The server dies after start, so the play tap's playlist fetch fails; the queue stays
        // empty and a browser sees one error item.
        server.stop()
        tap(R.id.play)
        until { text(R.id.status).startsWith("Cannot reach server: ") }
        assertEquals(0, player.mediaItemCount)
        val children = browser().getChildren(ROOT_ID, 0, 10, null).also { until { it.isDone } }.get().value!!
        assertEquals("Cannot reach the news server", children.single().mediaMetadata.title)
    }

    @Test fun controlsPlayPauseAndSkip() {
        server.story(1, "city", 100).story(2, "city", 200)
        start()
        tap(R.id.play)
        until { playing("Story 2") }
        tap(R.id.play)
        assertFalse(player.playWhenReady)
        tap(R.id.play)
        until { playing("Story 2") }
        tap(R.id.next)
        until { playing("Story 1") }
    }

    @Test fun previousRestartsAStoryAfterThreeSecondsAndElseGoesBackPastItsSponsor() {
        // The queue is story 2, sponsor 7, story 1; story 1 lasts 10 s, so it is still playing
        // after the 4 s wait.
        server.story(1, "city", 100, ms = 10_000).story(2, "city", 200).sponsor("7", "city")
        start()
        tap(R.id.play)
        until { playing("Story 2") }
        tap(R.id.next)
        tap(R.id.next)
        until { playing("Story 1") }
        idle(4000)
        // Past three seconds, previous restarts story 1 at 0.
        tap(R.id.previous)
        assertEquals("Story 1", text(R.id.title))
        assertEquals(0L, player.currentPosition)
        // Right after the restart, previous goes back to story 2, skipping the sponsor between
        // them.
        tap(R.id.previous)
        until { playing("Story 2") }
    }

    @Test fun nowPlayingShowsTheStoryAndItsProgress() {
        server.story(1, "city", 100, ms = 5000)
        start()
        tap(R.id.play)
        until { playing("Story 1") }
        assertEquals("Pause", text(R.id.play))
        // About 2.5 s into a 5 s story, elapsed and remaining both round down to 0:02.
        idle(2500) // drawing frames move the clock a little more
        tap(R.id.play)
        assertEquals("city news", text(R.id.subtitle))
        assertEquals("0:02", text(R.id.elapsed))
        assertEquals("-0:02", text(R.id.remaining))
        assertEquals(player.currentPosition.toInt(), (view(R.id.progress) as ProgressBar).progress)
        assertEquals("Play", text(R.id.play))
        assertEquals("1 unheard story", text(R.id.status))
    }

    @Test fun listeningIsRecordedAndHeardStoriesLeaveTheNextPlaylist() {
        server.story(1, "city", 100, ms = 1000).story(2, "city", 200, ms = 1000)
        start()
        tap(R.id.play)
        until { playing("Story 2") }
        tap(R.id.next)
        until { playing("Story 1") }
        idle(1000)
        // Four events: start and skip for story 2, then start and complete for story 1; the status
        // then reports nothing left.
        until { server.events().size == 4 && text(R.id.status).startsWith("You're all caught up") }
        assertEquals(listOf("story_start", "story_skip", "story_start", "story_complete"), server.events().map { it.getString("kind") })
        assertTrue(server.events().all { it.has("ts") && it.getInt("story_id") > 0 })
        assertTrue(store.isHeard(1) && store.isHeard(2))
        // Events posted successfully leave Store's pending list empty.
        until { store.pendingEvents().length() == 0 }
    }

    @Test fun eventsAreKeptWhenThePostFails() {
        server.story(1, "city", 100).story(2, "city", 200)
        start()
        tap(R.id.play)
        // Waits until earlier events are posted, so the pending list holds only what fails next.
        until { playing("Story 2") && store.pendingEvents().length() == 0 }
        server.stop()
        tap(R.id.next)
        // Gives the failing post real time; the skip and the start of the next item stay pending
        // in that order.
        Thread.sleep(300)
        assertEquals(listOf("story_skip", "story_start"), (0 until 2).map { store.pendingEvents().getJSONObject(it).getString("kind") })
    }

    @Test fun anEndedPlaylistIsRefilledWithNewStories() {
        server.story(1, "city", 100, ms = 1000)
        start()
        tap(R.id.play)
        until { playing("Story 1") }
        // Added while story 1 plays; when story 1 ends after 1 s, the refill picks story 2 up.
        server.story(2, "city", 200)
        idle(1000)
        until { playing("Story 2") }
    }

    @Test fun newerStoriesGoRightAfterTheCurrentOneAndOlderOnesToTheEnd() {
        // Stories last 240 s, so none ends before the new-story check.
        server.story(1, "city", 100, ms = 240_000).story(2, "city", 200, ms = 240_000).sponsor("7", "city")
        start()
        tap(R.id.play)
        until { playing("Story 2") }
        // Story 3 is newer than the playing story 2, and story 0 is older. After the check, 3 is
        // placed right after the current story and 0 at the end, each behind a sponsor, and the
        // status counts only the newer one.
        server.story(3, "city", 300).story(0, "city", 50)
        idle(NEW_STORY_CHECK_MS)
        until { text(R.id.status) == "1 new story coming up" }
        // Sponsor ids are cut to "sponsor", since only their positions are checked.
        assertEquals(listOf("story:2", "sponsor", "story:3", "sponsor", "story:1", "sponsor", "story:0"),
            queue().map { it.substringBefore(':').takeIf { k -> k == "sponsor" } ?: it })
    }

    @Test fun androidAutoBrowsesAndPlaysTheUnheardStories() {
        server.story(1, "city", 100).story(2, "city", 200)
        start()
        val changed = ArrayList<String>()
        val auto = browser(object : MediaBrowser.Listener {
            override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
                changed += parentId
            }
        })
        assertEquals(ROOT_ID, auto.getLibraryRoot(null).get().value!!.mediaId)
        val child = auto.getChildren(ROOT_ID, 0, 10, null).also { until { it.isDone } }.get().value!!.single()
        // The root holds one playable entry that resolves to UNHEARD_ID. Playing it builds the
        // playlist, and the root is reported changed exactly once.
        assertEquals("Play 2 unheard stories", child.mediaMetadata.title)
        assertEquals(UNHEARD_ID, auto.getItem(child.mediaId).get().value!!.mediaId)
        auto.setMediaItem(child)
        auto.prepare()
        auto.play()
        until { playing("Story 2") && changed == listOf(ROOT_ID) }
    }

    @Test fun audioWithABadStatusIsSkippedAndOtherErrorsRetryThenStop() {
        // Story 2 has no audio file, so its bad status skips playback to story 1.
        server.story(1, "city", 100).story(2, "city", 200, ms = 0)
        start()
        tap(R.id.play)
        until { playing("Story 1") }
        // With the server gone, previous fails with a network error. The looper moves 5 s a turn,
        // so the retries run out and playback stops.
        server.stop()
        tap(R.id.previous)
        until(5000) { text(R.id.status).startsWith("Playback stopped: ") }
    }

    @Test fun theServiceStopsWhenTheTaskIsRemovedWithNothingToPlay() {
        server.story(1, "city", 100)
        start()
        tap(R.id.play)
        until { playing("Story 1") }
        // While playing, removing the task leaves the service running; after the pause tap,
        // removing it makes the service stop itself.
        service.get().onTaskRemoved(null)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        tap(R.id.play)
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    private fun browser(listener: MediaBrowser.Listener = object : MediaBrowser.Listener {}) =
        MediaBrowser.Builder(app, sessionToken).setListener(listener).buildAsync().also { until { it.isDone } }.get()
}
