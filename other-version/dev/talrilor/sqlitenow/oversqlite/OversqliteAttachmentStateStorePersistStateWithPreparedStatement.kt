/*
 * Writes an attachment-state row by binding seven state fields to a statement and stepping it
 * once, returning what step reports. It borrows a statement from the optional cache when one
 * exists and gives it back afterwards; otherwise it prepares a fresh statement and closes it.
 * Cleanup runs under NonCancellable, and a cleanup error surfaces only when the body succeeded.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun persistStateWithPreparedStatement(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    state: OversqliteAttachmentState,
): Boolean {
    fun bind(st: SQLiteStatement) {
        st.bindText(1, state.currentSourceId)
        st.bindText(2, state.bindingState)
        st.bindText(3, state.attachedUserId)
        st.bindText(4, state.schemaName)
        st.bindLong(5, state.lastBundleSeqSeen)
        // The rebuild flag is stored as 1 or 0 through the long binding.
        st.bindLong(6, if (state.rebuildRequired) 1L else 0L)
        st.bindText(7, state.pendingInitializationId)
    }

    // A null cache and a cache miss both fall through to preparing a new statement.
    val cached = statementCache?.get(sql)
    if (cached != null) {
        var failure: Throwable? = null
        try {
            bind(cached)
            // The finally block still runs before this value is returned.
            return cached.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // A release error is attached to the original failure instead of replacing it.
            try {
                // Without NonCancellable, a cancelled coroutine would throw here before the
                // statement went back to the cache.
                withContext(NonCancellable) {
                    statementCache.release(cached)
                }
            } catch (releaseError: Throwable) {
                if (failure == null) throw releaseError
                attachSuppressedOnce(failure, releaseError)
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
        // A close error is attached to the original failure instead of replacing it.
        try {
            withContext(NonCancellable) {
                st.close()
            }
        } catch (closeError: Throwable) {
            if (failure == null) throw closeError
            attachSuppressedOnce(failure, closeError)
        }
    }
}
