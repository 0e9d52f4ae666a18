package dev.talrilor.sqlitenow.oversqlite

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer for one uploaded change: status is "applied", "conflict" or "invalid".
 */
@Serializable
data class ChangeUploadStatus(
    @SerialName("source_change_id")
    val sourceChangeId: Long,
    val status: String,
    @SerialName("new_server_version")
    val newServerVersion: Long? = null,
    val message: String? = null,
    val invalid: Map<String, String>? = null,
)
