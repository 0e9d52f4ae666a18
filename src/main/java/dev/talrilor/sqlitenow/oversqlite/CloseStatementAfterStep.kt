/*
 * Closes a statement after its step has finished without an error.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun closeStatementAfterStep(statement: SQLiteStatement) {
    statement.close()
}
