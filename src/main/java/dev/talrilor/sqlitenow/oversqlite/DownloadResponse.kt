package dev.talrilor.sqlitenow.oversqlite

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One page of the server's changes. nextAfter is the cursor for the next page; windowUntil is the
 * last server id the page's window holds.
 */
@Serializable
data class DownloadResponse(
    val changes: List<ChangeDownload>,
    @SerialName("has_more")
    val hasMore: Boolean,
    @SerialName("next_after")
    val nextAfter: Long,
    @SerialName("window_until")
    val windowUntil: Long,
)

/** One change in the server's log; DELETE carries no payload. */
@Serializable
data class ChangeDownload(
    @SerialName("server_id")
    val serverId: Long,
    @SerialName("source_id")
    val sourceId: String,
    val table: String,
    val op: String,
    val pk: String,
    val payload: JsonElement? = null,
    @SerialName("server_version")
    val serverVersion: Long,
)
