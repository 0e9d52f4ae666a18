/*
 * Serializable batch of change uploads, sent with the last server sequence already seen.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadRequest(
    @SerialName("last_server_seq_seen")
    val lastServerSeqSeen: Long,
    val changes: List<ChangeUpload>,
)
