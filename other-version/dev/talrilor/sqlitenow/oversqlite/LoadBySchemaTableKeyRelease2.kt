/*
 * Called as a CoroutineScope extension whose scope goes unused, this hands the held statement back
 * to statementCache via release.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

import kotlinx.coroutines.CoroutineScope

internal class LoadBySchemaTableKeyRelease2(
    private val statementCache: StatementCache,
    private val cached: SQLiteStatement,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        statementCache.release(cached)
    }
}
