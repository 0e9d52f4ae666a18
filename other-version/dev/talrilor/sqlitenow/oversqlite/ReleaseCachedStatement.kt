/*
 * Hands a cached statement back to its cache, which must not be null.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun releaseCachedStatement(
    statementCache: StatementCache?,
    statement: SQLiteStatement,
) {
    statementCache!!.release(statement)
}
