/*
 * Runs one nine-parameter SQL statement for a row's schema, table, key, operation, base version
 * and optional payload, and returns whether stepping it produced a row. A statement is taken from
 * the cache when there is one, or else prepared on the connection. Either way it is released or
 * closed inside NonCancellable on both success and failure. If that cleanup throws, the cleanup
 * error is passed to attachSuppressedOnce and the original failure is rethrown.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class RequeueDirtyIntentPrepared(
    private val statementCache: StatementCache?,
    private val sql: String,
    private val connection: SafeSQLiteConnection,
    private val schemaName: String,
    private val tableName: String,
    private val keyJson: String,
    private val op: String,
    private val baseRowVersion: Long,
    private val payload: String?,
) {
    suspend operator fun invoke(): Boolean {
        // A null cache, or a cache whose get returns null, falls through to preparing a fresh
        // statement on the connection.
        statementCache?.let { cache ->
            cache.get(sql)?.let { cached ->
                val result = try {
                    bind(cached)
                } catch (failure: Throwable) {
                    // A failing release must not hide the original error.
                    try {
                        withContext(NonCancellable) {
                            cache.release(cached)
                        }
                    } catch (releaseError: Throwable) {
                        attachSuppressedOnce(failure, releaseError)
                    }
                    throw failure
                }
                // NonCancellable lets the statement return to the cache even when the calling
                // coroutine is already cancelled.
                withContext(NonCancellable) {
                    cache.release(cached)
                }
                return result
            }
        }

        val statement = connection.prepare(sql)
        val result = try {
            bind(statement)
        } catch (failure: Throwable) {
            // A failing close must not hide the original error.
            try {
                withContext(NonCancellable) {
                    RequeueDirtyIntentCloseOnError(statement).invoke()
                }
            } catch (closeError: Throwable) {
                attachSuppressedOnce(failure, closeError)
            }
            throw failure
        }
        // Closing the freshly prepared statement here keeps one prepared statement from being left
        // open for each call.
        withContext(NonCancellable) {
            statement.close()
        }
        return result
    }

    /**
     * Positions 7 to 9 bind schema, table and key again, so they must follow the order of the
     * placeholders in sql. A null payload binds SQL NULL at 6.
     */
    private fun bind(st: SQLiteStatement): Boolean {
        st.bindText(1, schemaName)
        st.bindText(2, tableName)
        st.bindText(3, keyJson)
        st.bindText(4, op)
        st.bindLong(5, baseRowVersion)
        if (payload == null) st.bindNull(6) else st.bindText(6, payload)
        st.bindText(7, schemaName)
        st.bindText(8, tableName)
        st.bindText(9, keyJson)
        // step returns true only when the statement yields a row, and that value is what invoke
        // returns.
        return st.step()
    }
}
