/*
 * Syncs the configured tables in three steps. Bootstrap creates the bookkeeping tables and
 * triggers that log local writes into _sync_pending. uploadOnce turns those pending rows into a
 * request and records the server's answers. downloadOnce and hydrate fetch pages of the server log
 * and apply them with the triggers muted. Every database step goes through onDatabase under one
 * mutex, while HTTP calls run on oversqliteNetworkDispatcher between those steps, so the lock is
 * never held across a request. bootstrap must run first, since the other calls read
 * _sync_client_info.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteStatement
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import io.ktor.client.HttpClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Keeps config.syncTables of the app's database in step with the sync server. The HttpClient is
 * the app's: it sets the server's base URL and JSON content negotiation.
 */
class DefaultOversqliteClient(
    internal val db: SafeSQLiteConnection,
    private val config: OversqliteConfig,
    http: HttpClient,
) {
    internal val uploader = SyncUploader(http, config)
    /**
     * The downloader's two write callbacks are built from this client, so downloaded rows reach
     * the database through it.
     */
    internal val downloader = SyncDownloader(
        http,
        config,
        UpsertBusinessFromPayloadReference(this),
        UpdateRowMetaReference(this),
    )
    /**
     * kotlinx Mutex is not reentrant: an onDatabase call made from inside another onDatabase block
     * would suspend forever.
     */
    private val databaseLock = Mutex()

    /**
     * Creates the sync tables, this source's _sync_client_info row when there is none, and the
     * triggers that record each synced table's local changes in _sync_pending.
     */
    suspend fun bootstrap(sourceId: String) = onDatabase {
        // Holds a single row. next_change_id numbers uploaded changes, last_server_seq_seen is the
        // download cursor, current_window_until bounds hydrate, and apply_mode 1 silences the
        // triggers.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS _sync_client_info(source_id TEXT NOT NULL, " +
                "next_change_id INTEGER NOT NULL DEFAULT 1, last_server_seq_seen INTEGER NOT NULL DEFAULT 0, " +
                "current_window_until INTEGER NOT NULL DEFAULT 0, apply_mode INTEGER NOT NULL DEFAULT 0)"
        )
        // Existence of a row's entry here is what the triggers use to tell a row the server
        // already knows from one that exists only locally.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS _sync_row_meta(table_name TEXT NOT NULL, pk_uuid TEXT NOT NULL, " +
                "server_version INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY(table_name, pk_uuid))"
        )
        // The (table_name, pk_uuid) key keeps one pending entry per row, so a later write replaces
        // the earlier op instead of adding another.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS _sync_pending(table_name TEXT NOT NULL, pk_uuid TEXT NOT NULL, " +
                "op TEXT NOT NULL, PRIMARY KEY(table_name, pk_uuid))"
        )
        // The row is inserted only when the table is empty. For example, bootstrap("x") after
        // bootstrap("phone") keeps source_id "phone".
        db.prepare("INSERT INTO _sync_client_info(source_id) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM _sync_client_info)")
            .use { st ->
                st.bindText(1, sourceId)
                st.step()
            }
        // Every trigger uses IF NOT EXISTS, so repeating bootstrap adds nothing.
        config.syncTables.forEach { createTriggers(it) }
    }

    private fun createTriggers(table: String) {
        // Fails with an error when the table has no primary key; the key column is what NEW and
        // OLD are read by.
        val key = quoteIdent(db.primaryKeyColumn(table))
        // Trigger bodies can't take parameters: the table's name goes in as a quoted literal.
        val name = "'" + table.replace("'", "''") + "'"
        // Triggers fire only while apply_mode is 0, so the downloader's writes (apply_mode 1) are
        // never queued for upload.
        val recording = "(SELECT apply_mode FROM _sync_client_info LIMIT 1) = 0"
        fun known(row: String) = "EXISTS (SELECT 1 FROM _sync_row_meta WHERE table_name = $name AND pk_uuid = $row.$key)"
        // INSERT and UPDATE share one body: the op is UPDATE when the row has meta and INSERT
        // otherwise. An edit to a row never uploaded therefore stays INSERT.
        for ((event, suffix) in listOf("INSERT" to "ai", "UPDATE" to "au")) {
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS ${quoteIdent("_sync_${table}_$suffix")} AFTER $event ON ${quoteIdent(table)} " +
                    "WHEN $recording BEGIN " +
                    "INSERT OR REPLACE INTO _sync_pending(table_name, pk_uuid, op) " +
                    "VALUES ($name, NEW.$key, CASE WHEN ${known("NEW")} THEN 'UPDATE' ELSE 'INSERT' END); END"
            )
        }
        // A known row is queued as DELETE over any earlier op. An unknown row only loses its
        // pending entry, so inserting and then deleting before an upload leaves nothing to send.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS ${quoteIdent("_sync_${table}_ad")} AFTER DELETE ON ${quoteIdent(table)} " +
                "WHEN $recording BEGIN " +
                "INSERT OR REPLACE INTO _sync_pending(table_name, pk_uuid, op) " +
                "SELECT $name, OLD.$key, 'DELETE' WHERE ${known("OLD")}; " +
                "DELETE FROM _sync_pending WHERE table_name = $name AND pk_uuid = OLD.$key AND NOT ${known("OLD")}; END"
        )
    }

    /** Sends every pending change to the server and records its answers. */
    suspend fun uploadOnce(): UploadSummary {
        // Reads the pending rows under the lock; the network call below runs outside it.
        val prepared = onDatabase { scope -> PrepareUploadAction(this)(scope) }
        // With nothing pending, no request is made at all.
        if (prepared.changes.isEmpty()) return UploadSummary(0, 0, 0, 0, emptySet())
        val response = withContext(oversqliteNetworkDispatcher()) {
            // getOrThrow rethrows a failed upload before finalize runs, so the pending rows and
            // next_change_id stay as they were.
            uploadPrepared(prepared, uploader).getOrThrow()
        }
        // Counts every table that was sent, whatever status the server gave each change.
        val updatedTables = prepared.changes.map { it.table }.toSet()
        return onDatabase { scope -> FinalizeUploadAction(this, prepared, response, updatedTables)(scope) }
    }

    /** Fetches one page of the server's changes after the last one seen and applies it. */
    suspend fun downloadOnce(
        limit: Int = config.downloadLimit,
        includeSelf: Boolean = false,
    ): SyncDownloader.DownloadResult {
        // Reads the source id and cursor; it fails if bootstrap never ran.
        val clientInfo = onDatabase(DefaultOversqliteClientDownloadOnceClientInfo(this))
        val response = withContext(oversqliteNetworkDispatcher()) {
            // until = 0 asks for no window bound.
            downloader.download(after = clientInfo.lastServerSeq, limit = limit, until = 0)
        }
        val result = onDatabase(
            DefaultOversqliteClientDownloadOnceApplyPage(this, response, includeSelf, clientInfo, false)
        )
        // The cursor moves in a separate locked step after the page has been applied.
        onDatabase { scope -> UpdateLastServerSeqSeenAction(this, response)(scope) }
        return result
    }

    /**
     * Downloads every page from the start inside the window that the first page gives, then
     * clears the window. The result counts the changes applied over all pages.
     */
    suspend fun hydrate(
        limit: Int = config.downloadLimit,
        includeSelf: Boolean = false,
    ): SyncDownloader.DownloadResult {
        val clientInfo = onDatabase(DefaultOversqliteClientHydrateClientInfo(this))
        // Starts at 0, so the first page is requested from the very start of the log.
        val after = Ref.LongRef()
        val frozenUntil = Ref.LongRef()
        var applied = 0
        do {
            val page = withContext(oversqliteNetworkDispatcher()) {
                downloader.download(after = after.element, limit = limit, until = frozenUntil.element)
            }
            // The first page's windowUntil becomes the until for every later page, so changes
            // logged during hydration fall outside it. A windowUntil of 0 leaves the bound open,
            // and the next page is tried again.
            if (frozenUntil.element == 0L) {
                frozenUntil.element = page.windowUntil
                onDatabase(DefaultOversqliteClientHydrateFrozenUntil(this, frozenUntil))
            }
            // Pages are applied one at a time, each under the lock, and their counts are summed.
            applied += onDatabase { scope ->
                ApplyDownloadedPageAction(this, page, includeSelf, clientInfo, after)(scope)
            }.applied
            after.element = page.nextAfter
            onDatabase { scope -> UpdateLastServerSeqSeenAction(this, page)(scope) }
        } while (page.hasMore)
        // Runs only after the last page; an exception before this point leaves the window in
        // place.
        onDatabase { scope -> ClearCurrentWindowAction(this)(scope) }
        return SyncDownloader.DownloadResult(applied, after.element)
    }

    /** Upserts the row's _sync_row_meta entry. */
    suspend fun updateRowMeta(
        db: SafeSQLiteConnection,
        table: String,
        pk: String,
        serverVersion: Long,
        deleted: Boolean,
    ) {
        writeRowMeta(db, table, pk, serverVersion, deleted)
    }

    /** Writes the row: its key column takes pk, its other columns the payload object's values. */
    suspend fun upsertBusinessFromPayload(
        db: SafeSQLiteConnection,
        table: String,
        pk: String,
        payload: JsonElement,
    ) {
        val key = db.primaryKeyColumn(table)
        // payload must be a JSON object, because jsonObject throws otherwise. Its copy of the key
        // is dropped so that pk decides the key.
        val values = payload.jsonObject.filterKeys { it != key }
        val columns = listOf(key) + values.keys
        // INSERT OR REPLACE replaces the whole row, so columns missing from the payload take their
        // defaults. For table task with key id and payload {"title":"a","done":1}, this writes
        // (id, title, done) = (pk, "a", 1).
        val sql = "INSERT OR REPLACE INTO ${quoteIdent(table)} (${columns.joinToString { quoteIdent(it) }}) " +
            "VALUES (${columns.joinToString { "?" }})"
        db.prepare(sql).use { st ->
            st.bindText(1, pk)
            // Slot 1 holds pk, so the payload values start at slot 2 in the map's key order, the
            // same order as columns.
            values.values.forEachIndexed { i, value -> st.bindJson(i + 2, value) }
            st.step()
        }
    }

    private fun SQLiteStatement.bindJson(index: Int, value: JsonElement) {
        val primitive = value as? JsonPrimitive
        // Order matters. Strings are tested before numbers, so "42" stays text. longOrNull is
        // tested before doubleOrNull, so 3 binds as an integer and 3.5 as a double. Arrays and
        // objects are stored as their JSON text, and what remains are booleans.
        when {
            primitive == null -> bindText(index, value.toString())
            primitive is JsonNull -> bindNull(index)
            primitive.isString -> bindText(index, primitive.content)
            primitive.longOrNull != null -> bindLong(index, primitive.long)
            primitive.doubleOrNull != null -> bindDouble(index, primitive.double)
            else -> bindBoolean(index, primitive.boolean)
        }
    }

    /** Runs one database step at a time, through LockOnDatabaseDispatcherAction. */
    private suspend fun <T> onDatabase(action: suspend (CoroutineScope) -> T): T = coroutineScope {
        databaseLock.withLock {
            @Suppress("UNCHECKED_CAST")
            LockOnDatabaseDispatcherAction { action(this) }(this) as T
        }
    }
}
