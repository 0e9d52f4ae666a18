/*
 * Wraps a single download-page apply step as a suspend function of a CoroutineScope, so the step
 * can be run inside a caller's scope; the scope argument itself is not used.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class DefaultOversqliteClientDownloadOnceApplyPage(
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
