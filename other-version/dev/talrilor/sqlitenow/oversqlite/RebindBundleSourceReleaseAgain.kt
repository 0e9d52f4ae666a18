/*
 * Gives the statement back to the given cache; the scope argument plays no part in the release.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

class RebindBundleSourceReleaseAgain(
    private val cache: StatementCache,
    private val stmt: SQLiteStatement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cache.release(stmt)
    }
}
