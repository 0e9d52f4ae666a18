package dev.talrilor.sqlitenow.oversqlite

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One local change as uploaded; serverVersion is the row version the change is based on (0 for a
 * row the server has not given yet). DELETE carries no payload.
 */
@Serializable
data class ChangeUpload(
    @SerialName("source_change_id")
    val sourceChangeId: Long,
    val table: String,
    val op: String,
    val pk: String,
    @SerialName("server_version")
    val serverVersion: Long,
    val payload: JsonElement? = null,
)
