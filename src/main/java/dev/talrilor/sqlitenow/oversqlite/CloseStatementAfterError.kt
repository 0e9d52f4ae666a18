/*
 * Closes a statement whose step threw, as the cleanup on the error path.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun closeStatementAfterError(statement: SQLiteStatement) {
    statement.close()
}
