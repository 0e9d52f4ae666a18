/*
 * Two connection helpers run single-statement SQL for an apply-mode flag: one reads it from the
 * first column of the first row, the other binds it as parameter 1 and steps. Each cleans up its
 * statement in finally, rethrowing a cleanup error only when the main work succeeded and otherwise
 * adding it to the primary failure as suppressed.
 */
package dev.talrilor.sqlitenow.oversqlite

import android.database.SQLException
import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.sqlite.SqliteException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Returns true only when the value equals 1; a query with no row throws IllegalStateException
 * carrying missingMessage.
 */
internal suspend fun SafeSQLiteConnection.queryIsApplyMode(
    sql: String,
    missingMessage: String,
): Boolean {
    val stmt: SQLiteStatement = prepare(sql)
    var failure: Throwable? = null
    try {
        if (!stmt.step()) error(missingMessage)
        return stmt.getLong(0) == 1L
    } catch (e: Throwable) {
        // Recorded so the finally block can tell whether a close error is the only failure.
        failure = e
        throw e
    } finally {
        try {
            stmt.close()
        } catch (closeError: Throwable) {
            // Close errors are reported as SqliteException and attached to the primary failure at most once.
            val normalized = if (closeError is SQLException) {
                SqliteException(closeError.message, closeError)
            } else {
                closeError
            }
            if (failure == null) throw normalized
            // The identity checks stop a throwable from suppressing itself, which addSuppressed
            // rejects, and keep it from being attached twice.
            if (normalized !== failure && failure.suppressedExceptions.none { it === normalized }) {
                failure.addSuppressed(normalized)
            }
        }
    }
}

internal suspend fun SafeSQLiteConnection.setApplyModeStatement(
    statementCache: StatementCache?,
    sql: String,
    enabled: Boolean,
): Boolean {
    val cached = statementCache?.get(sql)
    // The repeated cache check lets release be called on a non-null cache.
    if (cached != null && statementCache != null) {
        var primaryFailure: Throwable? = null
        try {
            cached.bindLong(1, if (enabled) 1L else 0L)
            return cached.step()
        } catch (e: Throwable) {
            primaryFailure = e
            throw e
        } finally {
            try {
                // NonCancellable lets the release finish even if the coroutine is cancelled.
                withContext(NonCancellable) { statementCache.release(cached) }
            } catch (e: Throwable) {
                if (primaryFailure == null) throw e
                primaryFailure.attachSuppressedOnce(e)
            }
        }
    }

    // Used when no cache or cached statement exists; this statement is closed, not released.
    val statement = prepare(sql)
    var primaryFailure: Throwable? = null
    try {
        statement.bindLong(1, if (enabled) 1L else 0L)
        return statement.step()
    } catch (e: Throwable) {
        primaryFailure = e
        throw e
    } finally {
        try {
            withContext(NonCancellable) { statement.close() }
        } catch (e: Throwable) {
            if (primaryFailure == null) throw e
            primaryFailure.attachSuppressedOnce(e)
        }
    }
}
