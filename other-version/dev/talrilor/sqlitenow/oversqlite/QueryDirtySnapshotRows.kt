/*
 * Runs a query and turns each result row into a DirtySnapshotRow by reading eight columns by
 * position. The statement is closed in every case. If the read succeeded, a close failure becomes
 * the thrown error. If the read failed, the close failure is added as a suppressed exception on
 * the read's error.
 */
package dev.talrilor.sqlitenow.oversqlite

import android.database.SQLException

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.sqlite.SqliteException

/**
 * The column order in sql must match the constructor positions. A query with no rows returns an
 * empty list.
 */
internal suspend fun queryDirtySnapshotRows(connection: SafeSQLiteConnection, sql: String): List<DirtySnapshotRow> {
    val stmt = connection.prepare(sql)
    var exception: Throwable? = null
    try {
        return buildList {
            while (stmt.step()) {
                add(
                    DirtySnapshotRow(
                        stmt.getText(0),
                        stmt.getText(1),
                        stmt.getText(2),
                        stmt.getLong(3),
                        if (stmt.isNull(4)) null else stmt.getText(4),
                        stmt.getLong(5),
                        stmt.getLong(6) == 1L,
                        stmt.getLong(7) == 1L,
                    ),
                )
            }
        }
    } catch (t: Throwable) {
        // This is recorded so that the finally block can tell a clean read from a failed one.
        exception = t
        throw t
    } finally {
        try {
            stmt.close()
        } catch (closeError: Throwable) {
            // Platform SQL errors from close are wrapped in the library's own exception type.
            val normalizedCloseError =
                if (closeError is SQLException) SqliteException(closeError.message, closeError) else closeError
            // When there is no read error, the close error is thrown in place of the finished
            // list.
            val primary = exception ?: throw normalizedCloseError
            // The identity checks stop the error from suppressing itself or being added twice.
            if (normalizedCloseError !== primary &&
                primary.suppressedExceptions.none { it === normalizedCloseError }
            ) {
                primary.addSuppressed(normalizedCloseError)
            }
        }
    }
}
