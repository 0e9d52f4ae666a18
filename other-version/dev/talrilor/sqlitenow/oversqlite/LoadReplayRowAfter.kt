/*
 * Looks up the first outbox replay row past a given ordinal within one source bundle and maps its
 * columns into a row object. A statement from the cache is preferred and released after the read.
 * Otherwise a new statement is prepared and closed. Cleanup runs non-cancellable, so it still
 * happens when the coroutine is cancelled.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun SafeSQLiteConnection.loadReplayRowAfter(
    statementCache: StatementCache?,
    sql: String,
    sourceBundleId: Long,
    afterRowOrdinal: Long,
): PreparedOutboxReplayRow? {
    // Binds the bundle id then the ordinal, so the SQL needs exactly these two placeholders in
    // that order and five selected columns. Only the first result row is read, and no row yields
    // null.
    fun readReplayRow(st: SQLiteStatement): PreparedOutboxReplayRow? {
        st.bindLong(1, sourceBundleId)
        st.bindLong(2, afterRowOrdinal)
        if (!st.step()) return null
        return PreparedOutboxReplayRow(
            rowOrdinal = st.getLong(0),
            schemaName = st.getText(1),
            tableName = st.getText(2),
            op = st.getText(3),
            payloadJson = if (st.isNull(4)) null else st.getText(4),
        )
    }
    val cached = statementCache?.get(sql)
    if (statementCache != null && cached != null) {
        var cause: Throwable? = null
        try {
            return readReplayRow(cached)
        } catch (t: Throwable) {
            cause = t
            throw t
        } finally {
            // A cleanup failure is attached to the original error, or thrown on its own if the read succeeded.
            val releaseFailure = runCatching { withContext(NonCancellable) { statementCache.release(cached) } }.exceptionOrNull()
            if (releaseFailure != null) {
                if (cause != null) attachSuppressedOnce(cause, releaseFailure) else throw releaseFailure
            }
        }
    }
    // Reached when there is no cache or it held no statement for this SQL; this statement is used
    // once.
    val st = prepare(sql)
    var cause: Throwable? = null
    try {
        return readReplayRow(st)
    } catch (t: Throwable) {
        cause = t
        throw t
    } finally {
        val closeFailure = runCatching { withContext(NonCancellable) { st.close() } }.exceptionOrNull()
        if (closeFailure != null) {
            // As with the release above, a close failure is suppressed onto a read error or thrown
            // alone after success.
            if (cause != null) attachSuppressedOnce(cause, closeFailure) else throw closeFailure
        }
    }
}
