/*
 * Looks up one row by schema, table and key JSON, bound as parameters 1 to 3, then passes the
 * stepped statement to found, or calls missing when no row comes back. A statement borrowed from
 * the cache is released back to it afterwards; otherwise one is prepared on the connection and
 * closed. Cleanup runs under NonCancellable so cancellation cannot skip it.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs one schema/table/key lookup through either the cached statement or a freshly prepared statement.
 * A cleanup failure after a failed lookup is attached to the lookup failure as suppressed.
 */
internal suspend fun <T> withLoadBySchemaTableKeyStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    schemaName: String,
    tableName: String,
    keyJson: String,
    missing: () -> T,
    found: (SQLiteStatement) -> T,
): T {
    // A null cache or a cache miss falls through to preparing a new statement.
    val cachedStatement = statementCache?.get(sql)
    if (cachedStatement != null) {
        val cachedResult: T
        try {
            cachedStatement.bindText(1, schemaName)
            cachedStatement.bindText(2, tableName)
            cachedStatement.bindText(3, keyJson)
            // found must read the row now and not keep the statement, since the statement is
            // released or closed right after.
            cachedResult = if (!cachedStatement.step()) missing() else found(cachedStatement)
        } catch (failure: Throwable) {
            try {
                withContext(NonCancellable) {
                    statementCache?.release(cachedStatement)
                }
            } catch (releaseError: Throwable) {
                // The lookup failure stays the thrown error, and the release error is only
                // attached to it.
                attachSuppressedOnce(failure, releaseError)
            }
            throw failure
        }
        // A release error here propagates even though a result was already computed.
        withContext(NonCancellable) {
            statementCache?.release(cachedStatement)
        }
        return cachedResult
    }

    // This statement is not cached, so this path must close it on both success and failure.
    val statement = connection.prepare(sql)
    val result: T
    try {
        statement.bindText(1, schemaName)
        statement.bindText(2, tableName)
        statement.bindText(3, keyJson)
        result = if (!statement.step()) missing() else found(statement)
    } catch (failure: Throwable) {
        try {
            withContext(NonCancellable) {
                statement.close()
            }
        } catch (closeError: Throwable) {
            attachSuppressedOnce(failure, closeError)
        }
        throw failure
    }
    withContext(NonCancellable) {
        statement.close()
    }
    return result
}
