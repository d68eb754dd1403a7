/*
 * A news source the server offers, as a key and a display name.
 */
package com.evsatix.app

data class NewsSource(val key: String, val name: String)
