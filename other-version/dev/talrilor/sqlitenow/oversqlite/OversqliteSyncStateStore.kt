package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Binds and steps the structured row state statement, using the cached statement when a cache is
 * given and a freshly prepared one otherwise.
 */
internal suspend fun SafeSQLiteConnection.updateStructuredRowState(
    statementCache: StatementCache?,
    sql: String,
    schemaName: String,
    tableName: String,
    keyJson: String,
    rowVersion: Long,
    deleted: Boolean,
): Boolean {
    if (statementCache != null) {
        val cached = statementCache[sql]
        val result = try {
            cached.bindAndStep(schemaName, tableName, keyJson, rowVersion, deleted)
        } catch (primary: Throwable) {
            // A release failure is attached to the original error rather than replacing it, so
            // callers see the bind or step failure.
            try {
                // Cleanup on the error path also runs non-cancellably, like the success path
                // below.
                withContext(NonCancellable) {
                    statementCache.release(cached)
                }
            } catch (releaseError: Throwable) {
                attachSuppressedOnce(primary, releaseError)
            }
            throw primary
        }
        // Do not allow cancellation to skip resetting a reused cached statement.
        withContext(NonCancellable) {
            statementCache.release(cached)
        }
        return result
    }

    // Without a cache, each call prepares its own statement and must close it.
    val stmt = prepare(sql)
    val result = try {
        stmt.bindAndStep(
            schemaName = schemaName,
            tableName = tableName,
            keyJson = keyJson,
            rowVersion = rowVersion,
            deleted = deleted,
        )
    } catch (primary: Throwable) {
        try {
            withContext(NonCancellable) {
                stmt.close()
            }
        } catch (closeError: Throwable) {
            attachSuppressedOnce(primary, closeError)
        }
        throw primary
    }
    // Do not allow cancellation to skip closing a fresh statement.
    withContext(NonCancellable) {
        stmt.close()
    }
    return result
}

/**
 * Parameter indexes must match the placeholder order in sql: schema, table, key JSON, row version,
 * then the deleted flag stored as 1 or 0.
 */
private fun SQLiteStatement.bindAndStep(
    schemaName: String,
    tableName: String,
    keyJson: String,
    rowVersion: Long,
    deleted: Boolean,
): Boolean {
    bindText(1, schemaName)
    bindText(2, tableName)
    bindText(3, keyJson)
    bindLong(4, rowVersion)
    bindLong(5, if (deleted) 1L else 0L)
    return step()
}
