/*
 * Wraps one download-page apply step as a suspend function of a CoroutineScope. Being private, it
 * is visible only within this file, and the scope argument goes unused.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

private class DefaultOversqliteClientDownloadOnceInternalApplyPage(
    private val client: DefaultOversqliteClient,
    private val response: DownloadResponse,
    private val includeSelf: Boolean,
    private val clientInfo: SyncDownloader.ClientInfo,
    private val isPostUploadLookback: Boolean,
) : suspend (CoroutineScope) -> SyncDownloader.DownloadResult {
    override suspend fun invoke(scope: CoroutineScope): SyncDownloader.DownloadResult {
        // Passes the database, the source id and last server sequence from clientInfo, and the
        // flags to applyDownloadedPage, returning its DownloadResult unchanged.
        return client.downloader.applyDownloadedPage(
            client.db,
            response,
            includeSelf,
            clientInfo.sourceId,
            clientInfo.lastServerSeq,
            isPostUploadLookback,
        )
    }
}
