/*
 * Binds bundleSeq to both parameters of sql, steps once and returns the step result, using a
 * cached statement when one is available and otherwise preparing a new one. Cleanup runs under
 * NonCancellable, so a cancelled coroutine still releases or closes the statement.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class MarkBundleSeenStatement(
    private val statementCache: StatementCache?,
    private val sql: String,
    private val connection: SafeSQLiteConnection,
    private val bundleSeq: Long,
) {
    suspend operator fun invoke(): Boolean {
        statementCache?.let { cache ->
            cache.get(sql)?.let { stmt ->
                var err: Throwable? = null
                try {
                    stmt.bindLong(1, bundleSeq)
                    stmt.bindLong(2, bundleSeq)
                    // This return exits invoke, so the prepare path below runs only when
                    // statementCache is null or get returns null.
                    return stmt.step()
                } catch (t: Throwable) {
                    err = t
                    throw t
                } finally {
                    try {
                        withContext(NonCancellable) {
                            cache.release(stmt)
                        }
                    } catch (t: Throwable) {
                        // A release failure only surfaces on its own when the body succeeded
                        if (err == null) throw t
                        err.attachSuppressedOnce(t)
                    }
                }
            }
        }
        // This statement is owned here, so it is closed rather than released to the cache.
        val stmt = connection.prepare(sql)
        var err: Throwable? = null
        try {
            stmt.bindLong(1, bundleSeq)
            stmt.bindLong(2, bundleSeq)
            return stmt.step()
        } catch (t: Throwable) {
            err = t
            throw t
        } finally {
            try {
                withContext(NonCancellable) {
                    stmt.close()
                }
            } catch (t: Throwable) {
                // A close failure is rethrown alone only when the body succeeded; otherwise it is
                // attached to the original error.
                if (err == null) throw t
                err.attachSuppressedOnce(t)
            }
        }
    }
}
