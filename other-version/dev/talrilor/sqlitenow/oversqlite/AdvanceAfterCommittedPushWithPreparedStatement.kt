/*
 * Runs the statement with bundleSeq bound to both placeholders and returns what step() reports. It
 * prefers a statement from the cache and otherwise prepares and closes its own. Cleanup runs under
 * NonCancellable, so a cancelled coroutine still releases or closes the statement.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun advanceAfterCommittedPushWithPreparedStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    bundleSeq: Long,
): Boolean {
    val cached = statementCache?.get(sql)
    if (cached != null) {
        // Records whether the body threw, so the finally block can choose between throwing a
        // cleanup error and attaching it to the earlier failure.
        var failure: Throwable? = null
        try {
            cached.bindLong(1, bundleSeq)
            cached.bindLong(2, bundleSeq)
            return cached.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            try {
                withContext(NonCancellable) {
                    statementCache?.release(cached)
                }
            } catch (releaseError: Throwable) {
                // Keep the original failure and attach the cleanup error to it
                if (failure == null) throw releaseError
                attachSuppressedOnce(failure, releaseError)
            }
        }
    }
    // Reached when there is no cache or it had nothing for this sql; this statement is owned here,
    // so it is closed rather than released.
    val ownedStatement = connection.prepare(sql)
    var failure: Throwable? = null
    try {
        ownedStatement.bindLong(1, bundleSeq)
        ownedStatement.bindLong(2, bundleSeq)
        return ownedStatement.step()
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        try {
            withContext(NonCancellable) {
                ownedStatement.close()
            }
        } catch (closeError: Throwable) {
            // Keep the original failure and attach the cleanup error to it
            if (failure == null) throw closeError
            attachSuppressedOnce(failure, closeError)
        }
    }
}
