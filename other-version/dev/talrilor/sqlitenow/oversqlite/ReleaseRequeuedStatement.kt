package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

/**
 * Returns one cached statement used while requeueing a dirty intent to its cache.
 */
internal suspend fun releaseRequeuedStatement(
    statementCache: StatementCache,
    cachedStatement: SQLiteStatement,
) {
    // The statement is released rather than closed, unlike closeRequeuedStatement, because the
    // cache owns it.
    statementCache.release(cachedStatement)
}
