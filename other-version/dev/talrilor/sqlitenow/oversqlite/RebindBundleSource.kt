package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Binds [sourceBundleId] to the first parameter of [sql] and steps it once.
 * A statement from [statementCache] is used when available and released afterwards;
 * otherwise a freshly prepared statement is used and closed afterwards.
 * A failure while releasing or closing is attached as suppressed to an earlier failure.
 */
internal suspend fun rebindBundleSource(
    statementCache: StatementCache?,
    sql: String,
    connection: SafeSQLiteConnection,
    sourceBundleId: Long,
): Boolean {
    statementCache?.get(sql)?.let { stmt ->
        var failure: Throwable? = null
        return try {
            stmt.bindLong(1, sourceBundleId)
            stmt.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            try {
                // NonCancellable lets the release run even when the coroutine is already
                // cancelled, so the cached statement is always returned.
                withContext(NonCancellable) {
                    releaseCachedStatement(statementCache, stmt)
                }
            } catch (releaseError: Throwable) {
                // If the step succeeded, a release error is thrown; otherwise it is only attached
                // so the original failure propagates.
                if (failure == null) throw releaseError
                attachSuppressedOnce(failure, releaseError)
            }
        }
    }
    // Reached when there is no cache or it has no statement for this SQL.
    return connection.prepare(sql).let { stmt ->
        var failure: Throwable? = null
        try {
            stmt.bindLong(1, sourceBundleId)
            stmt.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            try {
                withContext(NonCancellable) {
                    closeStatement(stmt)
                }
            } catch (closeError: Throwable) {
                if (failure == null) throw closeError
                attachSuppressedOnce(failure, closeError)
            }
        }
    }
}
