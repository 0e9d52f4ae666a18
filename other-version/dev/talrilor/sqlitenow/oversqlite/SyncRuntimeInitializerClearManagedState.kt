/*
 * Removes a table's rows from _sync_row_state, matching the validated schema and table name
 * through a prepared statement closed by use.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

private suspend fun deleteRowStateForTable(
    db: SafeSQLiteConnection,
    validated: ValidatedConfig,
    table: ValidatedSyncTable
): Boolean {
    return db.prepare("DELETE FROM _sync_row_state WHERE schema_name = ? AND table_name = ?").use { st ->
        st.bindText(1, validated.schema)
        st.bindText(2, table.tableName)
        // The Boolean from step() becomes the function's result unchanged.
        st.step()
    }
}
