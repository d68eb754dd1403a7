package com.evsatix.app

/** Built-in default server; users can override it in Settings. */
const val DEFAULT_SERVER = "https://newsreader.host.example"

/** App version string. */
const val APP_VERSION = "1.8"
