/*
 * Suspend block with a CoroutineScope receiver it ignores; invoking it returns one cached
 * statement to its StatementCache.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

import kotlinx.coroutines.CoroutineScope

internal class LoadBySchemaTableKeyRelease1(
    private val statementCache: StatementCache,
    private val cached: SQLiteStatement,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        statementCache.release(cached)
    }
}
