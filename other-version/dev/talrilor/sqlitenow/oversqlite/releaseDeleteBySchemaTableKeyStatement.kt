/*
 * Hands a statement back to the given cache through its release call.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun releaseDeleteBySchemaTableKeyStatement(
    statementCache: StatementCache,
    cached: SQLiteStatement,
) {
    statementCache.release(cached)
}
