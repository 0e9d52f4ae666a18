/*
 * Shared SQL helpers for code that builds statements with table and column names, which cannot be
 * bound as parameters.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

/** Quotes a table or column name for SQL text; names can't be bound as parameters. */
internal fun quoteIdent(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

/** The synced table's key column: its (single) primary-key column. */
internal fun SafeSQLiteConnection.primaryKeyColumn(table: String): String =
    prepare("SELECT name FROM pragma_table_info(?) WHERE pk = 1").use { st ->
        st.bindText(1, table)
        // With a composite key, pk = 1 picks only the first key column.
        if (st.step()) st.getText(0) else error("table $table has no primary key")
    }

/** Upserts the row's _sync_row_meta entry. */
internal fun writeRowMeta(db: SafeSQLiteConnection, table: String, pk: String, serverVersion: Long, deleted: Boolean) {
    // The (table_name, pk_uuid) key keeps one entry per row; deleted is stored as 1 or 0.
    db.prepare(
        "INSERT OR REPLACE INTO _sync_row_meta(table_name, pk_uuid, server_version, deleted) VALUES (?, ?, ?, ?)"
    ).use { st ->
        st.bindText(1, table)
        st.bindText(2, pk)
        st.bindLong(3, serverVersion)
        st.bindLong(4, if (deleted) 1L else 0L)
        st.step()
    }
}
