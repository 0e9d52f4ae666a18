/*
 * Performs the same NonCancellable cache release as releaseCachedStatement, but on the failure
 * path before the caught error is rethrown.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SQLiteStatement.releaseCachedStatementOnError(cache: StatementCache) {
    withContext(NonCancellable) {
        cache.release(this@releaseCachedStatementOnError)
    }
}
