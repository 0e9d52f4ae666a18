/*
 * Runs the supplied SQL once with a local primary key bound to parameter 1, preferring a statement
 * from the cache and otherwise preparing one. Either way cleanup runs under NonCancellable, and a
 * cleanup error surfaces only if binding and stepping succeeded.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns whatever step() reports for that single execution.
 */
private suspend fun SafeSQLiteConnection.deleteLocalRowWithStatement(
    statementCache: StatementCache?,
    sql: String,
    store: OversqliteLocalStore,
    tableName: String,
    localPk: String,
): Boolean {
    val stmt: SQLiteStatement? = statementCache?.get(sql)
    // A missing cache or a null from get falls through to a freshly prepared statement.
    if (statementCache != null && stmt != null) {
        var failure: Throwable? = null
        try {
            store.bindPrimaryKey(stmt, 1, tableName, localPk)
            return stmt.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // A release error is only rethrown when nothing else failed; otherwise it is kept as suppressed.
            try {
                // NonCancellable lets the release run even after cancellation, so the statement
                // goes back to the cache.
                withContext(NonCancellable) {
                    statementCache.release(stmt)
                }
            } catch (releaseError: Throwable) {
                if (failure == null) throw releaseError
                failure.attachSuppressedOnce(releaseError)
            }
        }
    }
    // This statement is owned here and closed, never cached.
    val prepared = prepare(sql)
    var failure: Throwable? = null
    try {
        store.bindPrimaryKey(prepared, 1, tableName, localPk)
        return prepared.step()
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        try {
            withContext(NonCancellable) { prepared.close() }
        } catch (closeError: Throwable) {
            if (failure == null) throw closeError
            failure.attachSuppressedOnce(closeError)
        }
    }
}
