/*
 * Closes a freshly prepared statement once the write succeeded, as the cleanup block for
 * withContext.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

class PersistBundleStateCloseOnSuccess(
    private val stmt: SQLiteStatement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        stmt.close()
    }
}
