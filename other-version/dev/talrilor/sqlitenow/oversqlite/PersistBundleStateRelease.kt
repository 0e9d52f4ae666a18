/*
 * Gives a borrowed statement back to its cache; this is the NonCancellable cleanup after a cached
 * bundle state write.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

class PersistBundleStateRelease(
    private val cache: StatementCache,
    private val stmt: SQLiteStatement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cache.release(stmt)
    }
}
