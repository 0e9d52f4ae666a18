/*
 * Runs one step of a SQL statement and returns the Boolean from step. It reuses a statement from
 * the cache when one is found for the SQL, and otherwise prepares a fresh one on the connection.
 * The cached statement is handed back to the cache and the fresh one is closed, after both success
 * and failure. That cleanup runs inside NonCancellable, so it still finishes when the calling
 * coroutine is cancelled.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun clearRowsWithPreparedStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
): Boolean {
    // A null statementCache also gives null here, so the code goes straight to preparing a new
    // statement.
    val cached = statementCache?.get(sql)
    if (cached != null) {
        val result = try {
            cached.step()
        } catch (cause: Throwable) {
            // A failing release must not hide the original error.
            try {
                withContext(NonCancellable) {
                    releaseCachedStatement(statementCache, cached)
                }
            } catch (releaseError: Throwable) {
                attachSuppressedOnce(cause, releaseError)
            }
            throw cause
        }
        withContext(NonCancellable) {
            releaseCachedStatement(statementCache, cached)
        }
        return result
    }

    val statement = connection.prepare(sql)
    val result = try {
        statement.step()
    } catch (cause: Throwable) {
        try {
            withContext(NonCancellable) {
                closeStatementAfterError(statement)
            }
        } catch (closeError: Throwable) {
            attachSuppressedOnce(cause, closeError)
        }
        throw cause
    }
    withContext(NonCancellable) {
        closeStatementAfterStep(statement)
    }
    return result
}
