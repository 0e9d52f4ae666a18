package dev.talrilor.sqlitenow.oversqlite

/** What one upload sent and how the server answered, counted by status. */
data class UploadSummary(
    val total: Int,
    val applied: Int,
    val conflict: Int,
    val invalid: Int,
    val updatedTables: Set<String>,
)
