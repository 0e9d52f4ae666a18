/*
 * Keeps one prepared statement per distinct SQL string, creating it on first request and returning
 * it on later ones, with each operation run inside the connection's withExclusiveAccess block.
 * Callers get a statement, use it, then release it, which resets and clears it but keeps it
 * cached. After close, get and release fail their check.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

internal class StatementCache(
    private val db: SafeSQLiteConnection,
    private val operations: StatementCacheOperations = StatementCacheOperations(),
) {
    /**
     * Insertion-ordered map keyed by exact SQL text, so close can walk statements from newest to
     * oldest.
     */
    private val statements = linkedMapOf<String, SQLiteStatement>()
    private var closed = false

    suspend fun get(sql: String): SQLiteStatement = db.withExclusiveAccess {
        check(!closed) { "statement cache is already closed" }
        // A cache hit returns the same statement object, so callers asking for identical SQL share
        // it.
        statements[sql]?.let { return@withExclusiveAccess it }
        operations.prepare(db, sql).also { statements[sql] = it }
    }

    suspend fun release(statement: SQLiteStatement) {
        db.withExclusiveAccess {
            check(!closed) { "statement cache is already closed" }
            operations.resetAndClear(statement)
        }
    }

    suspend fun close() {
        db.withExclusiveAccess {
            // A repeated close returns without doing anything.
            if (closed) return@withExclusiveAccess
            closed = true
            var pendingFailure: Throwable? = null
            // Close newest first; the first failure is rethrown, later ones are attached as suppressed.
            val toClose = statements.values.toList().asReversed()
            // The map is emptied before closing, so a failing close leaves no entries behind.
            statements.clear()
            for (statement in toClose) {
                runCatching { operations.close(statement) }
                    .onFailure { failure ->
                        if (pendingFailure == null) {
                            pendingFailure = failure
                        } else {
                            attachSuppressedOnce(pendingFailure, failure)
                        }
                    }
            }
            // Thrown only after every statement has had its close attempted.
            pendingFailure?.let { throw it }
        }
    }
}
