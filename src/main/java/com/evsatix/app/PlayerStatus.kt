/*
 * Status text and hooks shared by the service and the UI. set stores the text and then calls
 * onChange, and sponsors maps media ids to their sponsor.
 */
package com.evsatix.app

import java.util.concurrent.ConcurrentHashMap

/** Shared status line and callbacks. */
object PlayerStatus {
    var text: String = "Ready"
        private set
    var onChange: (() -> Unit)? = null

    val sponsors = ConcurrentHashMap<String, Sponsor>()
    var onSourcesChanged: (() -> Unit)? = null

    fun set(t: String) { text = t; onChange?.invoke() }
}
