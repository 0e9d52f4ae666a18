/*
 * Closes a statement under NonCancellable, so cancellation cannot skip the close.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SQLiteStatement.closeStatement() {
    withContext(NonCancellable) {
        close()
    }
}
