package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

private suspend fun TableInfoCache.loadTableInfo(
    db: SafeSQLiteConnection,
    key: String
): Triple<List<ColumnInfo>, List<ForeignKeyInfo>, Set<String>> {
    var cols = listOf<ColumnInfo>()
    // The table name is put into the SQL text through quoteIdent rather than bound as a parameter.
    db.prepare("PRAGMA table_info(" + quoteIdent(key) + ")").use { st ->
        // Column positions fall back to SQLite's standard PRAGMA layout
        val m = st.columnNames.mapIndexed { i, n -> n.lowercase() to i }.toMap()
        val iName = m["name"] ?: 1
        val iType = m["type"] ?: 2
        val iNotNull = m["notnull"] ?: 3
        val iDflt = m["dflt_value"] ?: 4
        // pk is 0 for non-key columns and the 1-based position inside the primary key otherwise,
        // so every column of a composite key counts.
        val iPk = m["pk"] ?: 5
        while (st.step()) {
            // Rows arrive in column order, and appending keeps that order.
            cols = cols + ColumnInfo(
                name = st.getText(iName),
                declaredType = st.getText(iType),
                isPrimaryKey = st.getLong(iPk) > 0L,
                notNull = st.getLong(iNotNull) == 1L,
                defaultValue = if (st.isNull(iDflt)) null else st.getText(iDflt)
            )
        }
    }
    var foreignKeys = listOf<ForeignKeyInfo>()
    val foreignKeyColumns = mutableSetOf<String>()
    db.prepare("PRAGMA foreign_key_list(" + quoteIdent(key) + ")").use { st ->
        val m = st.columnNames.mapIndexed { i, n -> n.lowercase() to i }.toMap()
        // seq orders the columns of one multi-column foreign key; a single-column key has seq 0.
        val iSeq = m["seq"] ?: 1
        val iTable = m["table"] ?: 2
        val iFrom = m["from"] ?: 3
        val iTo = m["to"] ?: 4
        while (st.step()) {
            // targetTable is trimmed and lowercased, while fromColumn and toColumn keep their
            // declared case.
            val foreignKey = ForeignKeyInfo(
                seq = st.getLong(iSeq).toInt(),
                targetTable = st.getText(iTable).trim().lowercase(),
                fromColumn = st.getText(iFrom),
                toColumn = st.getText(iTo)
            )
            foreignKeys = foreignKeys + foreignKey
            // Lowercased copy for case-insensitive membership checks; fromColumn keeps its
            // declared case.
            foreignKeyColumns.add(foreignKey.fromColumn.lowercase())
        }
    }
    // A table with no columns or no foreign keys yields empty lists and an empty set, not an
    // error.
    return Triple(cols, foreignKeys, foreignKeyColumns)
}
