package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

/**
 * Returns a cache-borrowed statement back to its cache.
 */
private suspend fun releaseCachedStatement(
    statementCache: StatementCache,
    cachedStatement: SQLiteStatement,
) {
    // The statement is released rather than closed, so the cache keeps ownership of it.
    statementCache.release(cachedStatement)
}
