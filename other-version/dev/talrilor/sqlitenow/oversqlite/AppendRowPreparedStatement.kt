/*
 * Binds one outbox row's ten fields to the given SQL and steps it once, returning the step result.
 * invoke prefers a statement from the cache and hands it back with release; otherwise it prepares
 * its own statement and closes it. Cleanup runs under NonCancellable so a cancelled coroutine
 * still releases or closes the statement.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class AppendRowPreparedStatement(
    private val statementCache: StatementCache?,
    private val sql: String,
    private val connection: SafeSQLiteConnection,
    private val row: OversqliteOutboxRow,
) {
    suspend operator fun invoke(): Boolean {
        val cached = statementCache?.get(sql)
        // Both checks are needed: a missing cache or a cache miss falls through to preparing a
        // fresh statement below.
        if (statementCache != null && cached != null) {
            var failure: Throwable? = null
            return try {
                bind(cached)
                cached.step()
            } catch (t: Throwable) {
                // Recorded so the finally block can attach a cleanup error to this failure instead
                // of letting it replace it.
                failure = t
                throw t
            } finally {
                try {
                    withContext(NonCancellable) { statementCache.release(cached) }
                } catch (releaseError: Throwable) {
                    // A release error only surfaces on its own when the body succeeded.
                    val original = failure ?: throw releaseError
                    original.attachSuppressedOnce(releaseError)
                }
            }
        }

        val st = connection.prepare(sql)
        var failure: Throwable? = null
        try {
            bind(st)
            return st.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            try {
                withContext(NonCancellable) { st.close() }
            } catch (closeError: Throwable) {
                val original = failure ?: throw closeError
                original.attachSuppressedOnce(closeError)
            }
        }
    }

    /**
     * Parameter indexes 1 to 10 must match the placeholder order in sql; a null payload binds SQL
     * NULL rather than text.
     */
    private fun bind(st: SQLiteStatement) {
        st.bindLong(1, row.sourceBundleId)
        st.bindLong(2, row.rowOrdinal)
        st.bindText(3, row.schemaName)
        st.bindText(4, row.tableName)
        st.bindText(5, row.keyJson)
        st.bindText(6, row.wireKeyJson)
        st.bindText(7, row.op)
        st.bindLong(8, row.baseRowVersion)
        if (row.localPayload == null) {
            st.bindNull(9)
        } else {
            st.bindText(9, row.localPayload)
        }
        if (row.wirePayload == null) {
            st.bindNull(10)
        } else {
            st.bindText(10, row.wirePayload)
        }
    }
}
