/*
 * Runs a one-column query bound to a table's primary key and returns the first row's text, or null
 * when no row matches. It reuses a statement from the optional cache when one is there, or else
 * prepares its own and closes it. On both paths the statement is released even on failure, and
 * cleanup errors are handed to attachSuppressedOnce alongside the query's exception.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun OversqliteLocalStore.serializeExistingRowText(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    tableName: String,
    localPk: String,
): String? {
    if (statementCache != null) {
        val cached: SQLiteStatement? = statementCache.get(sql)
        if (cached != null) {
            var failure: Throwable? = null
            try {
                bindPrimaryKey(cached, 1, tableName, localPk)
                return if (!cached.step()) null else cached.getText(0)
            } catch (t: Throwable) {
                failure = t
                throw t
            } finally {
                try {
                    // NonCancellable lets the release still run after the coroutine is cancelled,
                    // so the cached statement is always handed back.
                    withContext(NonCancellable) {
                        statementCache.release(cached)
                    }
                } catch (t: Throwable) {
                    // A release error is thrown only when the query succeeded; otherwise the
                    // query's own exception keeps propagating.
                    if (failure == null) throw t
                    attachSuppressedOnce(failure, t)
                }
            }
        }
    }

    // No cached statement available: prepare a fresh one and close it afterwards.
    val statement = connection.prepare(sql)
    var failure: Throwable? = null
    try {
        bindPrimaryKey(statement, 1, tableName, localPk)
        return if (!statement.step()) null else statement.getText(0)
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        try {
            withContext(NonCancellable) {
                statement.close()
            }
        } catch (t: Throwable) {
            if (failure == null) throw t
            attachSuppressedOnce(failure, t)
        }
    }
}
