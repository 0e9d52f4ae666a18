package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlin.jvm.internal.Ref

// Queues every existing local row of the table as a dirty row and advances the shared ordinal for each one.
// Rows are read one at a time: the first via firstRowSql, each following one via nextRowSql bound to the previous key.
private suspend fun SyncRuntimeInitializer.adoptExistingRowsForTable(
    db: SafeSQLiteConnection,
    validated: ValidatedConfig,
    table: ValidatedSyncTable,
    keyColumn: ColumnInfo,
    firstRowSql: String,
    insertSql: String,
    nextRowSql: String,
    nextDirtyOrdinal: Ref.LongRef,
) {
    var captured: CapturedExistingRow? = db.prepare(firstRowSql).use { statement ->
        if (statement.step()) statement.capturedExistingRow(keyColumn) else null
    }
    // An empty table returns here, before the insert and next-row statements are prepared.
    if (captured == null) return
    db.prepare(insertSql).use { insert ->
        db.prepare(nextRowSql).use { statement ->
            var isFirstInsert = true
            while (captured != null) {
                // Smart cast is impossible because the lambda reassigns captured.
                val current = requireNotNull(captured)
                // The insert statement is reused, so it is cleaned up before every insert except
                // the first.
                if (!isFirstInsert) {
                    reusableStatementCleanup(insert)
                }
                isFirstInsert = false
                // Incremented before use: if the shared ordinal enters at 5, rows get 6, 7, and so
                // on.
                nextDirtyOrdinal.element += 1
                insertDirtyRow(
                    schemaName = validated.schema,
                    tableName = table.tableName,
                    keyJson = current.keyJson,
                    payload = current.payload,
                    dirtyOrdinal = nextDirtyOrdinal.element,
                    insert = insert,
                )
                // The next row is fetched by binding the previous row's key.
                statement.bindCapturedKey(current.key)
                captured = if (statement.step()) statement.capturedExistingRow(keyColumn) else null
                reusableStatementCleanup(statement)
            }
        }
    }
}
