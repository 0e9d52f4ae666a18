/*
 * Hands one cached statement back to its StatementCache from a suspending call and does nothing
 * else.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private class UpdateStructuredRowStateRelease1(
    private val statementCache: StatementCache,
    private val cached: SQLiteStatement,
) {
    suspend operator fun invoke() {
        statementCache.release(
            cached,
        )
    }
}
