/*
 * Closes a statement under NonCancellable on the failure path, before the caught error is
 * rethrown.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SQLiteStatement.closeStatementOnError() {
    withContext(NonCancellable) {
        close()
    }
}
