package dev.talrilor.sqlitenow.common

import co.touchlab.kermit.Logger

/** The library's logger; every message carries the SQLiteNow tag. */
val sqliteNowLogger: Logger = Logger.withTag("SQLiteNow")
