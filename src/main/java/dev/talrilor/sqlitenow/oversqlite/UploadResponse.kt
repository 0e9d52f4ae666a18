/*
 * Serializable upload reply: acceptance flag, highest server sequence, and a list of change upload
 * statuses.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val accepted: Boolean,
    @SerialName("highest_server_seq")
    val highestServerSeq: Long,
    val statuses: List<ChangeUploadStatus>,
)
