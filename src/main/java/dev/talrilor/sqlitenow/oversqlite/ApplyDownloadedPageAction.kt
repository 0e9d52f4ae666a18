/*
 * Defers applying one downloaded page, passing the client's database, the response, the
 * include-self flag and the source id to the downloader.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ApplyDownloadedPageAction(
    private val client: DefaultOversqliteClient,
    private val response: DownloadResponse,
    private val includeSelf: Boolean,
    private val clientInfo: SyncDownloader.ClientInfo,
    private val after: Ref.LongRef,
) {
    /**
     * after.element is read at call time, so later writes to the shared reference are used.
     */
    suspend operator fun invoke(scope: CoroutineScope): SyncDownloader.DownloadResult =
        client.downloader.applyDownloadedPage(
            client.db,
            response,
            includeSelf,
            clientInfo.sourceId,
            after.element,
        )
}
