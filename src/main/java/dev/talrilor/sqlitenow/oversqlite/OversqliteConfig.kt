package dev.talrilor.sqlitenow.oversqlite

/**
 * Which tables are synced and where the server's endpoints are, relative to the HttpClient's base
 * URL. downloadLimit is the page size when downloadOnce or hydrate is given none.
 */
data class OversqliteConfig(
    val syncTables: List<String>,
    val uploadPath: String = "sync/upload",
    val downloadPath: String = "sync/download",
    val downloadLimit: Int = 1000,
    val verboseLogs: Boolean = false,
)
