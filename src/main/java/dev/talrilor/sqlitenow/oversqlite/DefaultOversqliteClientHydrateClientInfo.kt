/*
 * Wraps a read of the current client info from the client's database as a suspend function of a
 * CoroutineScope, which goes unused.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class DefaultOversqliteClientHydrateClientInfo(
    private val client: DefaultOversqliteClient,
) : suspend (CoroutineScope) -> SyncDownloader.ClientInfo {
    override suspend fun invoke(scope: CoroutineScope): SyncDownloader.ClientInfo {
        return client.downloader.getClientInfoNow(client.db)
    }
}
