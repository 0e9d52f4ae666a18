/*
 * Runs a two-parameter statement once, binding a source id and a source bundle id, and returns the
 * Boolean that step() reports. If a cache is given and holds a statement for this SQL, that
 * statement is reused and then released back to the cache. Otherwise a fresh statement is prepared
 * and closed afterwards. On any throw, cleanup runs through the error variants before the caught
 * error is rethrown.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

private suspend inline fun SafeSQLiteConnection.rebindBundleSourceInlined(
    statementCache: StatementCache?,
    sql: String,
    sourceId: String,
    sourceBundleId: Long,
): Boolean {
    // A null cache is treated like a cache miss and falls through to prepare.
    val cached = statementCache?.get(sql)
    if (cached != null) {
        val result = try {
            // The indices are positional, so the SQL's first placeholder must take sourceId and
            // its second sourceBundleId.
            cached.bindText(1, sourceId)
            cached.bindLong(2, sourceBundleId)
            cached.step()
        } catch (t: Throwable) {
            // The original failure wins; a release error is only recorded as suppressed.
            try {
                cached.releaseCachedStatementOnError(statementCache)
            } catch (releaseError: Throwable) {
                t.attachSuppressedOnce(releaseError)
            }
            throw t
        }
        cached.releaseCachedStatement(statementCache)
        return result
    }

    val stmt = prepare(sql)
    val result = try {
        stmt.bindText(1, sourceId)
        stmt.bindLong(2, sourceBundleId)
        stmt.step()
    } catch (t: Throwable) {
        // The original failure wins; a close error is only recorded as suppressed.
        try {
            stmt.closeStatementOnError()
        } catch (closeError: Throwable) {
            t.attachSuppressedOnce(closeError)
        }
        throw t
    }
    stmt.closeStatement()
    return result
}
