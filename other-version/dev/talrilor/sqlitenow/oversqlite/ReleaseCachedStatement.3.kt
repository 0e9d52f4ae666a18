/*
 * Returns a statement to its cache under NonCancellable, so the release still runs after
 * cancellation.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SQLiteStatement.releaseCachedStatement(cache: StatementCache) {
    withContext(NonCancellable) {
        cache.release(this@releaseCachedStatement)
    }
}
