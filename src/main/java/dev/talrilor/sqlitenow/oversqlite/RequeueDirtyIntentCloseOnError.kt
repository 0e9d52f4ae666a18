/*
 * Closes the statement that RequeueDirtyIntentPrepared prepared after binding or stepping it
 * threw.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private class RequeueDirtyIntentCloseOnError(private val statement: SQLiteStatement) {
    suspend operator fun invoke() {
        statement.close()
    }
}
