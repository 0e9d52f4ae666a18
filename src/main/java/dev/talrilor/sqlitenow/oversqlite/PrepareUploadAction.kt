/*
 * Reads next_change_id from _sync_client_info and asks the uploader to prepare an upload starting
 * from that id.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class PrepareUploadAction(
    private val client: DefaultOversqliteClient,
) {
    suspend operator fun invoke(scope: CoroutineScope): SyncUploader.PreparedUpload {
        // Only the first row is read, and with no row in the table error throws
        // IllegalStateException before the uploader is called.
        val nextChangeId = client.db.prepare("SELECT next_change_id FROM _sync_client_info LIMIT 1")
            .use { st ->
                if (st.step()) st.getLong(0) else null
            }
            ?: error("_sync_client_info missing")
        return client.uploader.prepareUpload(client.db, nextChangeId)
    }
}
