/*
 * Pulls pages of the server's change log and applies them to the local database. download sends a
 * GET to config.downloadPath with the after, limit and until query parameters and decodes a
 * DownloadResponse. applyDownloadedPage writes each change through the two callbacks it was given,
 * with apply_mode set to 1 so that the triggers do not queue those writes for upload.
 * getClientInfoNow reads the source id and cursor that callers pass back in.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class SyncDownloader(
    private val http: HttpClient,
    private val config: OversqliteConfig,
    private val upsertBusinessFromPayload: suspend (SafeSQLiteConnection, String, String, JsonElement) -> Any?,
    private val updateRowMeta: suspend (SafeSQLiteConnection, String, String, Long, Boolean) -> Any?,
) {
    data class ClientInfo(val sourceId: String, val lastServerSeq: Long)

    /**
     * applied counts only changes actually written; nextAfter is the cursor for the next page.
     */
    data class DownloadResult(val applied: Int, val nextAfter: Long)

    /**
     * Throws when _sync_client_info has no row, which means bootstrap must run first.
     */
    fun getClientInfoNow(db: SafeSQLiteConnection): ClientInfo =
        db.prepare("SELECT source_id, last_server_seq_seen FROM _sync_client_info LIMIT 1").use { st ->
            if (st.step()) ClientInfo(st.getText(0), st.getLong(1)) else error("_sync_client_info missing")
        }

    /** Fetches the server's changes after [after]; [until] above 0 bounds the window. */
    suspend fun download(after: Long, limit: Int, until: Long): DownloadResponse =
        http.get(config.downloadPath) {
            parameter("after", after)
            parameter("limit", limit)
            // until is always sent, and 0 means no bound.
            parameter("until", until)
        }.body()

    /**
     * Applies the page's changes above lastServerSeq with the triggers muted (apply_mode 1). This
     * source's own changes are skipped unless includeSelf, and always on a post-upload lookback.
     */
    suspend fun applyDownloadedPage(
        db: SafeSQLiteConnection,
        response: DownloadResponse,
        includeSelf: Boolean,
        sourceId: String,
        lastServerSeq: Long,
        isPostUploadLookback: Boolean = false,
    ): DownloadResult {
        // Set before the first write. The finally block resets it even if a write throws;
        // otherwise local edits would stop being recorded.
        setApplyMode(db, 1L)
        try {
            var applied = 0
            for (change in response.changes) {
                // Skips changes already applied. With lastServerSeq 3 and a page holding ids 2 to
                // 5, only 4 and 5 are written.
                if (change.serverId <= lastServerSeq) continue
                // For source "a", its own changes are skipped unless includeSelf is true. On a
                // post-upload lookback they are skipped even when includeSelf is true.
                if (change.sourceId == sourceId && (!includeSelf || isPostUploadLookback)) continue
                if (change.op == "DELETE") {
                    val key = db.primaryKeyColumn(change.table)
                    // Deleting a row that is not there changes nothing, but its meta is still
                    // marked deleted below.
                    db.prepare("DELETE FROM ${quoteIdent(change.table)} WHERE ${quoteIdent(key)} = ?").use { st ->
                        st.bindText(1, change.pk)
                        st.step()
                    }
                } else {
                    // A change without a payload arrives as JsonNull.
                    upsertBusinessFromPayload(db, change.table, change.pk, change.payload ?: JsonNull)
                }
                updateRowMeta(db, change.table, change.pk, change.serverVersion, change.op == "DELETE")
                applied++
            }
            // nextAfter comes from the response even when every change was skipped.
            return DownloadResult(applied, response.nextAfter)
        } finally {
            setApplyMode(db, 0L)
        }
    }

    private fun setApplyMode(db: SafeSQLiteConnection, mode: Long) {
        db.prepare("UPDATE _sync_client_info SET apply_mode = ?").use { st ->
            st.bindLong(1, mode)
            st.step()
        }
    }
}
