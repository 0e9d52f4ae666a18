/*
 * Wraps a read of the current client info from the client's database as a file-private suspend
 * function of an unused CoroutineScope.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

private class DefaultOversqliteClientDownloadOnceInternalClientInfo(
    private val client: DefaultOversqliteClient,
) : suspend (CoroutineScope) -> SyncDownloader.ClientInfo {
    override suspend fun invoke(scope: CoroutineScope): SyncDownloader.ClientInfo {
        return client.downloader.getClientInfoNow(client.db)
    }
}
