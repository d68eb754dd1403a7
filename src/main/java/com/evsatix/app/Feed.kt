/*
 * Holds one parsed feed response and picks the sponsor that follows a story. A sponsor for the
 * story's own feed wins; otherwise sponsors with no feed rotate by position, so position 4 with
 * three of them picks index 1.
 */
package com.evsatix.app

data class Feed(val stories: List<Story>, val sponsors: List<Sponsor>, val sources: List<NewsSource>) {
    fun sponsorAfter(story: Story, position: Int): Sponsor? {
        return sponsors.firstOrNull { it.feed == story.feed }
            ?: sponsors.filter { it.feed == null }.let {
                if (it.isNotEmpty()) it[position % it.size] else null
            }
    }
}
