/*
 * Hands a cached statement back to the cache through its release call.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private suspend fun releaseCachedStatement(
    statementCache: StatementCache,
    cached: SQLiteStatement,
) {
    statementCache.release(cached)
}
