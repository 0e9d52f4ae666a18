/*
 * Returns a statement to the given cache, shaped as the suspend block with a scope that
 * withContext accepts.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

class RebindBundleSourceRelease(
    private val cache: StatementCache,
    private val stmt: SQLiteStatement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cache.release(stmt)
    }
}
