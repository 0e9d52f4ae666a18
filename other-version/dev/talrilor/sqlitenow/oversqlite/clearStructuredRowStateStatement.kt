/*
 * Runs a statement bound with schema and table names and returns its step result. It reuses a
 * statement from the cache when one is found, otherwise it prepares one on the connection. Either
 * way the statement is released or closed under NonCancellable, and a cleanup error after a
 * failure is kept as suppressed.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun clearStructuredRowStateStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    schemaName: String,
    tableName: String,
): Boolean {
    val cached = statementCache?.get(sql)
    // Testing statementCache too lets it be used without a safe call below; a null cache or a
    // cache miss falls through to preparing a new statement.
    if (statementCache != null && cached != null) {
        val result = try {
            cached.bindText(1, schemaName)
            cached.bindText(2, tableName)
            cached.step()
        } catch (failure: Throwable) {
            // Cleanup runs even if the caller is cancelled; its error is kept as suppressed.
            try {
                withContext(NonCancellable) { statementCache.release(cached) }
            } catch (releaseError: Throwable) {
                attachSuppressedOnce(failure, releaseError)
            }
            throw failure
        }
        withContext(NonCancellable) { statementCache.release(cached) }
        return result
    }

    // The prepared statement is not cached here, so it is closed after each use.
    val statement = connection.prepare(sql)
    val result = try {
        statement.bindText(1, schemaName)
        statement.bindText(2, tableName)
        statement.step()
    } catch (failure: Throwable) {
        try {
            withContext(NonCancellable) { statement.close() }
        } catch (closeError: Throwable) {
            attachSuppressedOnce(failure, closeError)
        }
        throw failure
    }
    withContext(NonCancellable) { statement.close() }
    return result
}
