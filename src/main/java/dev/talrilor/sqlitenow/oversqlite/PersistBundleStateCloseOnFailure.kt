/*
 * Closes a prepared statement whose binding or stepping threw, so it is freed even then.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

class PersistBundleStateCloseOnFailure(
    private val stmt: SQLiteStatement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        stmt.close()
    }
}
