package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

/**
 * Closes one non-cached statement used while requeueing a dirty intent.
 */
internal suspend fun closeRequeuedStatement(statement: SQLiteStatement) {
    // The statement is closed outright because it was prepared outside any cache.
    statement.close()
}
