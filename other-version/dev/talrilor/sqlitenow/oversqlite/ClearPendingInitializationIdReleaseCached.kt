/*
 * Hands a cached statement back to its cache through release.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun clearPendingInitializationIdReleaseCached(
    cache: StatementCache,
    cached: SQLiteStatement,
) {
    cache.release(cached)
}
