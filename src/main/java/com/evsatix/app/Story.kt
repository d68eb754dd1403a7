/*
 * Immutable value describing one news item and where its audio lives.
 */
package com.evsatix.app

data class Story(
    val id: Long,
    val feed: String,
    val title: String,
    val pubTs: Long,
    val source: String,
    val audioUrl: String
)
