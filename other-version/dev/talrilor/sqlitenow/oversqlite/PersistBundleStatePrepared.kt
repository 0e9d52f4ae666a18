/*
 * Runs one SQL write of an outbox bundle state by binding its eight fields and stepping once, and
 * returns whether step reported a row. If the cache holds a statement for this SQL, that statement
 * is reused and handed back to the cache afterwards. Otherwise a new statement is prepared on the
 * connection and closed afterwards. Cleanup runs under NonCancellable, so a cancelled caller still
 * releases or closes the statement. A cleanup error never replaces an error from binding or
 * stepping.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PersistBundleStatePrepared(
    private val state: OversqliteOutboxBundleState,
    private val sql: String,
    private val cache: StatementCache?,
    private val conn: SafeSQLiteConnection,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        // A null cache and a cache miss both fall through to preparing a fresh statement.
        val cached = cache?.get(sql)
        return if (cache != null && cached != null) {
            // Holds the error from binding or stepping, so the finally block can tell a failed run
            // from a successful one.
            var failure: Throwable? = null
            try {
                // The SQL must use placeholders 1 to 8 in this order, and indexes start at 1.
                cached.bindText(1, state.state)
                cached.bindText(2, state.sourceId)
                cached.bindLong(3, state.sourceBundleId)
                cached.bindText(4, state.initializationId)
                cached.bindText(5, state.canonicalRequestHash)
                cached.bindLong(6, state.rowCount)
                cached.bindText(7, state.remoteBundleHash)
                cached.bindLong(8, state.remoteBundleSeq)
                cached.step()
            } catch (t: Throwable) {
                failure = t
                throw t
            } finally {
                try {
                    withContext(NonCancellable, PersistBundleStateRelease(cache, cached))
                } catch (releaseError: Throwable) {
                    // Keep the original failure and report the release error as suppressed.
                    if (failure == null) throw releaseError
                    failure.attachSuppressedOnce(releaseError)
                }
            }
        } else {
            val stmt = conn.prepare(sql)
            var failure: Throwable? = null
            try {
                stmt.bindText(1, state.state)
                stmt.bindText(2, state.sourceId)
                stmt.bindLong(3, state.sourceBundleId)
                stmt.bindText(4, state.initializationId)
                stmt.bindText(5, state.canonicalRequestHash)
                stmt.bindLong(6, state.rowCount)
                stmt.bindText(7, state.remoteBundleHash)
                stmt.bindLong(8, state.remoteBundleSeq)
                stmt.step()
            } catch (t: Throwable) {
                failure = t
                throw t
            } finally {
                try {
                    // Both branches close the statement; the choice only follows whether the body
                    // threw.
                    withContext(
                        NonCancellable,
                        if (failure == null) PersistBundleStateCloseOnSuccess(stmt) else PersistBundleStateCloseOnFailure(stmt),
                    )
                } catch (closeError: Throwable) {
                    // Keep the original failure and report the close error as suppressed.
                    if (failure == null) throw closeError
                    failure.attachSuppressedOnce(closeError)
                }
            }
        }
    }
}
