/*
 * Runs a SQL statement whose first parameter receives the rebuild-required flag as 1 or 0, and
 * returns the result of stepping it once. A statement found in the cache is reused and released
 * back to it; otherwise a new one is prepared and then closed.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SafeSQLiteConnection.setRebuildRequiredStatement(
    statementCache: StatementCache?,
    sql: String,
    rebuildRequired: Boolean,
): Boolean {
    val cached: SQLiteStatement? = statementCache?.get(sql)
    if (cached != null) {
        val result = try {
            cached.bindLong(1, if (rebuildRequired) 1L else 0L)
            cached.step()
        } catch (error: Throwable) {
            // A failing release must not hide the original error.
            try {
                // NonCancellable lets the release run even while the coroutine is being cancelled,
                // so cleanup still happens after a failure.
                withContext(NonCancellable) {
                    statementCache?.releaseCachedOnError(cached)
                }
            } catch (releaseError: Throwable) {
                attachSuppressedOnce(error, releaseError)
            }
            // The original error is rethrown whether or not the cleanup succeeded.
            throw error
        }
        withContext(NonCancellable) {
            statementCache?.releaseCached(cached)
        }
        return result
    }

    val statement = prepare(sql)
    val result = try {
        statement.bindLong(1, if (rebuildRequired) 1L else 0L)
        statement.step()
    } catch (error: Throwable) {
        // A failing close must not hide the original error.
        try {
            withContext(NonCancellable) {
                statement.close()
            }
        } catch (closeError: Throwable) {
            attachSuppressedOnce(error, closeError)
        }
        throw error
    }
    withContext(NonCancellable) {
        statement.close()
    }
    return result
}
