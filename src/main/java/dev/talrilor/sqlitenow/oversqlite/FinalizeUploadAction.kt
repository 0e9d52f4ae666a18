/*
 * Completes an upload by handing the prepared changes, the server's upload response and the set of
 * updated table names to the uploader, and returns its summary.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class FinalizeUploadAction(
    private val client: DefaultOversqliteClient,
    private val prepared: SyncUploader.PreparedUpload,
    private val response: UploadResponse,
    private val updatedTables: Set<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): UploadSummary =
        client.uploader.finalizeUpload(
            client.db,
            prepared.changes,
            response,
            updatedTables,
        )
}
