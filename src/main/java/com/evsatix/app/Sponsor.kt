/*
 * A sponsor clip; a null feed lets it follow a story from any feed.
 */
package com.evsatix.app

data class Sponsor(val version: String, val feed: String?, val label: String, val audioUrl: String, val url: String?)
