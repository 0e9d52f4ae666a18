/*
 * Stores the response's nextAfter as last_server_seq_seen on every row of _sync_client_info.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class UpdateLastServerSeqSeenAction(
    private val client: DefaultOversqliteClient,
    private val response: DownloadResponse,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        client.db.prepare("UPDATE _sync_client_info SET last_server_seq_seen=?")
            .use { st ->
                st.bindLong(1, response.nextAfter)
                // The Boolean returned is whatever step() reports, not a count of updated rows.
                st.step()
            }
}
