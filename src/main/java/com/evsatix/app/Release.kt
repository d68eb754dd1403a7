package com.evsatix.app

/** A version uploaded to the server, as /api/app describes it. */
data class Release(val code: Long, val name: String, val size: Long)
