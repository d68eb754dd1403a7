package com.evsatix.app

/**
 * Interval between new-story checks: 180000 ms is three minutes.
 */
const val NEW_STORY_CHECK_MS = 180000L

// Browse-tree ids.
const val ROOT_ID = "root"
const val UNHEARD_ID = "unheard"
