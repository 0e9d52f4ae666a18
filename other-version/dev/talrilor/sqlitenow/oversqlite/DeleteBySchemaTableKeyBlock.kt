/*
 * Runs a prepared statement with schema name, table name and key JSON bound to parameters 1 to 3,
 * and returns the result of step(). A cached statement is used when the cache has one and is
 * released back to it afterwards; otherwise a new statement is prepared and closed. A cleanup
 * error is thrown only when the body succeeded.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class DeleteBySchemaTableKeyBlock(
    private val statementCache: StatementCache?,
    private val sql: String,
    private val connection: SafeSQLiteConnection,
    private val schemaName: String,
    private val tableName: String,
    private val keyJson: String,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        if (statementCache != null) {
            val cached = statementCache.get(sql)
            // The cache may have no statement for this SQL; fall back to preparing one below.
            if (cached != null) {
                // Records whether the body threw, so the finally block knows which error to
                // propagate.
                var failure: Throwable? = null
                try {
                    cached.bindText(1, schemaName)
                    cached.bindText(2, tableName)
                    cached.bindText(3, keyJson)
                    // Returning from inside try still runs finally, so the statement is released
                    // before the caller gets the result.
                    return cached.step()
                } catch (t: Throwable) {
                    failure = t
                    throw t
                } finally {
                    try {
                        // NonCancellable lets this suspending release finish even when the calling
                        // coroutine is already cancelled.
                        withContext(NonCancellable) { statementCache.release(cached) }
                    } catch (releaseError: Throwable) {
                        // Keep the original failure and record the release error on it.
                        if (failure == null) throw releaseError
                        attachSuppressedOnce(failure, releaseError)
                    }
                }
            }
        }
        // Reached with no cache or no cached statement. A failure on the cached statement is
        // rethrown and never falls through to here.
        val stmt = connection.prepare(sql)
        var failure: Throwable? = null
        try {
            stmt.bindText(1, schemaName)
            stmt.bindText(2, tableName)
            stmt.bindText(3, keyJson)
            return stmt.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            try {
                // Closing under NonCancellable frees the statement even after cancellation.
                withContext(NonCancellable) { stmt.close() }
            } catch (closeError: Throwable) {
                // Keep the original failure and record the close error on it.
                if (failure == null) throw closeError
                attachSuppressedOnce(failure, closeError)
            }
        }
    }
}
