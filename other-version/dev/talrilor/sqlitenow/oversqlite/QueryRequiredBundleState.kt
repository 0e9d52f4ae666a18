/*
 * Reads one required row of outbox bundle state and builds an OversqliteOutboxBundleState from its
 * eight columns, checking the source id and the session token. The statement is closed on every
 * path. If reading fails, the read error is thrown and any close error is only attached to it.
 * After a good read, a close error is thrown instead of the result.
 */
package dev.talrilor.sqlitenow.oversqlite

import android.database.SQLException
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.sqlite.SqliteException

private suspend fun queryRequiredBundleState(
    connection: SafeSQLiteConnection,
    sql: String,
    missingMessage: String,
): OversqliteOutboxBundleState {
    val statement = connection.prepare(sql)
    val result = try {
        // When the query returns no row, this throws IllegalStateException with missingMessage.
        check(statement.step()) { missingMessage }
        OversqliteOutboxBundleState(
            statement.getText(0),
            statement.getText(0).let { reason ->
                if (reason == "none") {
                    // A column 0 value of "none" lets the source id in column 1 be absent; any
                    // other value requires a valid source id.
                    requireValidOptionalOversqliteSourceId(statement.getText(1))
                } else {
                    requireValidOversqliteSourceId(statement.getText(1))
                }
            },
            statement.getLong(2),
            requireValidOptionalOversqliteSessionToken(statement.getText(3)),
            statement.getText(4),
            statement.getLong(5),
            statement.getText(6),
            statement.getLong(7),
        )
    } catch (cause: Throwable) {
        // Keep the original failure; a close error is only recorded as suppressed.
        try {
            statement.close()
        } catch (closeError: Throwable) {
            val normalized = normalizeCloseError(closeError)
            // The identity checks stop the cause being added to itself, which addSuppressed
            // rejects, and stop the same close error being added twice.
            if (normalized !== cause && cause.suppressedExceptions.none { it === normalized }) {
                cause.addSuppressed(normalized)
            }
        }
        throw cause
    }
    try {
        statement.close()
    } catch (closeError: Throwable) {
        // A close error here becomes the failure, wrapped the same way as on the error path.
        throw normalizeCloseError(closeError)
    }
    return result
}

/**
 * An Android SQLException is rewrapped as SqliteException with its message and cause; any other
 * error passes through unchanged.
 */
private fun normalizeCloseError(error: Throwable): Throwable =
    if (error is SQLException) SqliteException(error.message, error) else error
