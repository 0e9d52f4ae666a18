package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns a cached statement to the cache, even when the caller has been cancelled.
 */
private suspend fun StatementCache.releaseNonCancellable(statement: SQLiteStatement) {
    // NonCancellable keeps a cancelled caller from skipping the release of this statement.
    withContext(NonCancellable) {
        this@releaseNonCancellable.release(statement)
    }
}
