/*
 * Hands a statement back to the statement cache from suspending code.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private suspend fun releaseCachedStatement(
    cache: StatementCache,
    statement: SQLiteStatement,
) {
    cache.release(statement)
}
