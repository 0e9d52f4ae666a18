/*
 * Closes a snapshot statement through the store's test hook when set, else directly.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement

private fun closeSnapshotStatement2(store: OversqliteStageStore, statement: SQLiteStatement) {
    store.snapshotStatementCloseForTest?.invoke(statement)
        ?: statement.close()
}
