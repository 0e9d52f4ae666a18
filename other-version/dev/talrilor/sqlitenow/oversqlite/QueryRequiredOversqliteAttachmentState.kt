/*
 * Reads the single required attachment-state row and maps its seven columns into an
 * OversqliteAttachmentState, throwing IllegalStateException with the caller's message when no row
 * comes back. The statement is closed in finally. A platform SQLException raised on close is
 * wrapped as SqliteException, thrown if the query succeeded, and otherwise added as suppressed to
 * the query's error.
 */
package dev.talrilor.sqlitenow.oversqlite

import android.database.SQLException

import androidx.sqlite.SQLiteStatement

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.sqlite.SqliteException

internal suspend fun queryRequiredOversqliteAttachmentState(
    connection: SafeSQLiteConnection,
    sql: String,
    missingMessage: String,
): OversqliteAttachmentState {
    val statement = connection.prepare(sql)
    var primaryError: Throwable? = null
    try {
        if (!statement.step()) {
            throw IllegalStateException(missingMessage)
        }
        // Column 5 is a flag: only the value 1 gives true, so 0 or any other integer gives false.
        return OversqliteAttachmentState(
            requireValidOptionalOversqliteSourceId(statement.getText(0)),
            statement.getText(1),
            statement.getText(2),
            statement.getText(3),
            statement.getLong(4),
            statement.getLong(5) == 1L,
            requireValidOptionalOversqliteSessionToken(statement.getText(6)),
        )
    } catch (t: Throwable) {
        primaryError = t
        throw t
    } finally {
        closeStatementAfterQuery(statement, primaryError)
    }
}

private fun closeStatementAfterQuery(
    statement: SQLiteStatement,
    primaryError: Throwable?,
) {
    try {
        statement.close()
    } catch (closeError: Throwable) {
        val normalizedCloseError = if (closeError is SQLException) {
            SqliteException(closeError.message, closeError)
        } else {
            closeError
        }
        if (primaryError == null) {
            throw normalizedCloseError
        }
        // Throwable.addSuppressed rejects self-suppression, so the close error is skipped when it
        // is the primary error itself or is already attached.
        if (normalizedCloseError !== primaryError && primaryError.suppressedExceptions.none { it === normalizedCloseError }) {
            primaryError.addSuppressed(normalizedCloseError)
        }
    }
}
