/*
 * Closes a snapshot statement, or passes it to the store's test hook instead.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

internal fun closeSnapshotStatement(store: OversqliteStageStore, statement: SQLiteStatement) {
    // The close runs only when no hook is set or the hook returns null.
    store.snapshotStatementCloseForTest?.invoke(statement)
        ?: statement.close()
}
