/*
 * Hands the cached statement back to statementCache when invoked, and does nothing else.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal class PersistStateReleaseCached(
    private val statementCache: StatementCache,
    private val cached: SQLiteStatement,
) {
    suspend operator fun invoke() {
        statementCache.release(cached)
    }
}
