/*
 * Closes an SQLiteStatement from suspending code directly, without handing it to any
 * StatementCache.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal suspend fun closeStatement(statement: SQLiteStatement) {
    statement.close()
}
