package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SafeSQLiteConnection.withCachedPreparedStatement(

    cache: StatementCache?,
    sql: String
): Boolean {
    val cached = cache?.get(sql)
    if (cached != null) {
        var failure: Throwable? = null
        try {
            return cached.step()
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // A release error is only thrown when there is no earlier failure to keep.
            try {
                // NonCancellable lets the statement return to the cache even after the coroutine
                // is cancelled.
                withContext(NonCancellable) { cache?.release(cached) }
            } catch (releaseError: Throwable) {
                if (failure == null) throw releaseError
                // The step failure stays the thrown error, and the release error is attached to it
                // as suppressed.
                failure.attachSuppressedOnce(releaseError)
            }
        }
    }

    // With no cache or a cache miss, a one-off statement is prepared and closed after its single
    // step.
    val prepared = prepare(sql)
    var failure: Throwable? = null
    try {
        return prepared.step()
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        // A close error is only thrown when there is no earlier failure to keep.
        try {
            withContext(NonCancellable) { prepared.close() }
        } catch (closeError: Throwable) {
            if (failure == null) throw closeError
            failure.attachSuppressedOnce(closeError)
        }
    }
}
