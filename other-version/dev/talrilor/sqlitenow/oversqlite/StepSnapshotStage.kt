/*
 * Binds a snapshot id as parameter 1 and steps a statement once, returning whether the step
 * produced a row. A statement from statementCache is used when one exists, and it is handed back
 * with release. Otherwise a new statement is prepared and then closed. Cleanup runs under
 * NonCancellable. A cleanup error is thrown only if the step succeeded; otherwise it goes to
 * attachSuppressedOnce on the step's error.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun stepSnapshotStage(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    snapshotId: String,
): Boolean {
    val cached = statementCache?.get(sql)
    // Checking statementCache here lets the compiler treat it as non-null for the release call in
    // finally.
    if (statementCache != null && cached != null) {
        var failure: Throwable? = null
        try {
            cached.bindText(1, snapshotId)
            return cached.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // Cleanup runs even when the caller is cancelled.
            try {
                withContext(NonCancellable) {
                    statementCache.release(cached)
                }
            } catch (releaseError: Throwable) {
                val primary = failure ?: throw releaseError
                primary.attachSuppressedOnce(releaseError)
            }
        }
    }

    // This path is reached when there is no cache or the cache holds no statement for this sql.
    val stmt = connection.prepare(sql)
    var failure: Throwable? = null
    try {
        stmt.bindText(1, snapshotId)
        return stmt.step()
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        try {
            withContext(NonCancellable) {
                stmt.close()
            }
        } catch (closeError: Throwable) {
            val primary = failure ?: throw closeError
            primary.attachSuppressedOnce(closeError)
        }
    }
}
