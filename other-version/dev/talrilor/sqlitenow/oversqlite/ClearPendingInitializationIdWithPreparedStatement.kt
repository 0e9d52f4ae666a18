/*
 * Runs one step of the given SQL and returns whether it produced a row. It uses a cached prepared
 * statement when one is available and otherwise prepares one on the connection. Cleanup runs under
 * NonCancellable, so release or close still happens after cancellation. A cleanup error is thrown
 * only when the step succeeded; otherwise it is attached to the step's failure through
 * attachSuppressedOnce.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun clearPendingInitializationIdWithPreparedStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
): Boolean {
    // When there is no cache, or the cache has no statement for this SQL, control falls through to
    // the connection path below, which closes the statement instead of releasing it.
    val cachedStatement = statementCache?.get(sql)
    if (statementCache != null && cachedStatement != null) {
        var failure: Throwable? = null
        try {
            return cachedStatement.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // A release error is attached to the step failure instead of replacing it.
            try {
                withContext(NonCancellable) {
                    statementCache.release(cachedStatement)
                }
            } catch (releaseError: Throwable) {
                if (failure == null) {
                    throw releaseError
                }
                attachSuppressedOnce(failure, releaseError)
            }
        }
    }

    val statement = connection.prepare(sql)
    // This records the step's exception so the finally block can choose between throwing a close
    // error and attaching it.
    var failure: Throwable? = null
    try {
        return statement.step()
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        try {
            withContext(NonCancellable) {
                statement.close()
            }
        } catch (closeError: Throwable) {
            if (failure == null) {
                throw closeError
            }
            attachSuppressedOnce(failure, closeError)
        }
    }
}
