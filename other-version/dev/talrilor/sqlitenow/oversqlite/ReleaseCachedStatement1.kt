/*
 * Passes a cached SQLiteStatement back to its StatementCache through a private suspending wrapper.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private suspend fun releaseCachedStatement(
    statementCache: StatementCache,
    cached: SQLiteStatement
) {
    statementCache.release(cached)
}
