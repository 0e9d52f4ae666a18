/*
 * Closes one prepared statement from a suspending call and does nothing else.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private class UpdateStructuredRowStateClose2(private val statement: SQLiteStatement) {
    suspend operator fun invoke() {
        statement.close()
    }
}
