/*
 * Builds one upload out of _sync_pending and records the server's answer. prepareUpload joins each
 * pending entry with its row meta to get the version it is based on, numbers the changes
 * consecutively, and attaches each inserted or updated row as it stands now. finalizeUpload then
 * matches each status to its change by sourceChangeId. It updates row meta and pending entries
 * accordingly and moves next_change_id past the batch. Both methods take the connection from their
 * caller, which runs them between the network call's two sides.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import io.ktor.client.HttpClient
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class SyncUploader(
    val http: HttpClient,
    val config: OversqliteConfig,
) {
    /** The request as prepared, the changes it holds, and wire keys that replace stored ones. */
    data class PreparedUpload(
        val request: UploadRequest,
        val changes: List<ChangeUpload>,
        val pkOverride: Map<Long, String>,
    )

    /**
     * Turns every pending row into a change numbered from nextChangeId, in the order the rows were
     * last written. INSERT and UPDATE carry the row as it is now.
     */
    fun prepareUpload(db: SafeSQLiteConnection, nextChangeId: Long): PreparedUpload {
        /**
         * Sent along with the request; it is 0 if the info row is missing.
         */
        val lastServerSeqSeen = db.prepare("SELECT last_server_seq_seen FROM _sync_client_info LIMIT 1")
            .use { st -> if (st.step()) st.getLong(0) else 0L }
        /**
         * The LEFT JOIN gives rows the server has never versioned a server_version of 0. Ordering
         * by rowid follows the order of the last writes, because INSERT OR REPLACE re-adds a
         * replaced entry with a new rowid.
         */
        val pending = db.prepare(
            "SELECT p.table_name, p.pk_uuid, p.op, COALESCE(m.server_version, 0) FROM _sync_pending p " +
                "LEFT JOIN _sync_row_meta m ON m.table_name = p.table_name AND m.pk_uuid = p.pk_uuid " +
                "ORDER BY p.rowid"
        ).use { st ->
            buildList {
                while (st.step()) {
                    // Ids are consecutive from nextChangeId: with nextChangeId 4 and two entries,
                    // they are 4 and 5. Columns 2 and 1 are swapped to match the constructor's op
                    // and pk order.
                    add(ChangeUpload(nextChangeId + size, st.getText(0), st.getText(2), st.getText(1), st.getLong(3)))
                }
            }
        }
        /**
         * Payloads are read at preparation time, so they hold the row's latest values, not the
         * values at the time of each write.
         */
        val changes = pending.map { change ->
            if (change.op == "DELETE") change else change.copy(payload = readRow(db, change.table, change.pk))
        }
        /**
         * pkOverride is always empty here.
         */
        return PreparedUpload(UploadRequest(lastServerSeqSeen, changes), changes, emptyMap())
    }

    /**
     * Returns the whole row, key column included, keyed by column name, or null when no row has
     * that key.
     */
    private fun readRow(db: SafeSQLiteConnection, table: String, pk: String): JsonObject? {
        val key = db.primaryKeyColumn(table)
        return db.prepare("SELECT * FROM ${quoteIdent(table)} WHERE ${quoteIdent(key)} = ?").use { st ->
            st.bindText(1, pk)
            if (!st.step()) return null
            JsonObject(
                (0 until st.getColumnCount()).associate { i ->
                    st.getColumnName(i) to when {
                        // Null is tested first. Integer and float columns keep their number type,
                        // and every other type is read as text.
                        st.isNull(i) -> JsonNull
                        st.getColumnType(i) == SQLITE_DATA_INTEGER -> JsonPrimitive(st.getLong(i))
                        st.getColumnType(i) == SQLITE_DATA_FLOAT -> JsonPrimitive(st.getDouble(i))
                        else -> JsonPrimitive(st.getText(i))
                    }
                }
            )
        }
    }

    /**
     * Records the server's answers: an applied change takes its new version and leaves the
     * pending rows, a conflict stays pending on the server's version, an invalid one stays as it
     * is. next_change_id moves past every change sent.
     */
    fun finalizeUpload(
        db: SafeSQLiteConnection,
        changes: List<ChangeUpload>,
        response: UploadResponse,
        updatedTables: Set<String>,
    ): UploadSummary {
        val byId = changes.associateBy { it.sourceChangeId }
        for (status in response.statuses) {
            // A status whose id was not part of this batch changes nothing here, though it is
            // still counted below.
            val change = byId[status.sourceChangeId] ?: continue
            val newVersion = status.newServerVersion
            when (status.status) {
                "applied" -> {
                    if (newVersion != null) {
                        // The new version is stored only when the server supplies one; the pending
                        // entry is removed in either case.
                        writeRowMeta(db, change.table, change.pk, newVersion, change.op == "DELETE")
                    }
                    db.prepare("DELETE FROM _sync_pending WHERE table_name = ? AND pk_uuid = ?").use { st ->
                        st.bindText(1, change.table)
                        st.bindText(2, change.pk)
                        st.step()
                    }
                }
                "conflict" -> if (newVersion != null) {
                    writeRowMeta(db, change.table, change.pk, newVersion, false)
                }
            }
        }
        // Moves next_change_id past every change sent, whatever its status: ids 1 to 3 leave it at
        // 4. An empty batch leaves it unchanged.
        changes.maxOfOrNull { it.sourceChangeId }?.let { last ->
            db.prepare("UPDATE _sync_client_info SET next_change_id = ?").use { st ->
                st.bindLong(1, last + 1)
                st.step()
            }
        }
        val counts = response.statuses.groupingBy { it.status }.eachCount()
        // total counts changes sent; the other counts come from the statuses received.
        return UploadSummary(
            total = changes.size,
            applied = counts["applied"] ?: 0,
            conflict = counts["conflict"] ?: 0,
            invalid = counts["invalid"] ?: 0,
            updatedTables = updatedTables,
        )
    }
}
