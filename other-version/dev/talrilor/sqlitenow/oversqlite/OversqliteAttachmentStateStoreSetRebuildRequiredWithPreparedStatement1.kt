package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns a cached statement to the cache, even when the caller has been cancelled.
 */
private suspend fun StatementCache.releaseNonCancellable(statement: SQLiteStatement) {
    // Without NonCancellable, withContext in a cancelled coroutine throws before release runs.
    withContext(NonCancellable) {
        this@releaseNonCancellable.release(statement)
    }
}
