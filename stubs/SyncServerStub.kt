// Stand-in for the sync server, which can't be had here: a small HTTP server on 127.0.0.1 (a free
// port) that speaks the library's wire classes and keeps its change log in memory. It answers
// POST <base>/sync/upload and GET <base>/sync/download; the uploading source is the X-Source-Id
// request header.
package dev.talrilor.sqlitenow.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.talrilor.sqlitenow.oversqlite.ChangeDownload
import dev.talrilor.sqlitenow.oversqlite.ChangeUploadStatus
import dev.talrilor.sqlitenow.oversqlite.DownloadResponse
import dev.talrilor.sqlitenow.oversqlite.UploadRequest
import dev.talrilor.sqlitenow.oversqlite.UploadResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SyncServerStub : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val log = mutableListOf<ChangeDownload>()
    /** Current version of every row the server has seen, deleted ones included. */
    private val versions = mutableMapOf<Pair<String, String>, Long>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/sync/upload") { exchange -> exchange.answer { upload(exchange) } }
        server.createContext("/sync/download") { exchange -> exchange.answer { download(exchange) } }
        server.start()
    }

    @Synchronized
    private fun upload(exchange: HttpExchange): String {
        val sourceId = exchange.requestHeaders.getFirst("X-Source-Id") ?: ""
        val request = json.decodeFromString<UploadRequest>(exchange.requestBody.readBytes().decodeToString())
        val statuses = request.changes.map { change ->
            val key = change.table to change.pk
            val current = versions[key] ?: 0L
            when {
                change.op !in setOf("INSERT", "UPDATE", "DELETE") ->
                    ChangeUploadStatus(change.sourceChangeId, "invalid", message = "unknown op", invalid = mapOf("op" to change.op))
                change.op != "DELETE" && change.payload !is JsonObject ->
                    ChangeUploadStatus(change.sourceChangeId, "invalid", message = "payload must be an object")
                change.serverVersion != current || (change.op == "INSERT" && key in versions) ->
                    ChangeUploadStatus(change.sourceChangeId, "conflict", newServerVersion = current)
                else -> {
                    versions[key] = current + 1
                    log += ChangeDownload(log.size + 1L, sourceId, change.table, change.op, change.pk, change.payload, current + 1)
                    ChangeUploadStatus(change.sourceChangeId, "applied", newServerVersion = current + 1)
                }
            }
        }
        return json.encodeToString(UploadResponse(accepted = true, highestServerSeq = log.size.toLong(), statuses = statuses))
    }

    @Synchronized
    private fun download(exchange: HttpExchange): String {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val after = query["after"]?.toLong() ?: 0L
        val limit = query["limit"]?.toInt() ?: 1000
        val until = query["until"]?.toLong() ?: 0L
        val window = log.filter { it.serverId > after && (until == 0L || it.serverId <= until) }
        val page = window.take(limit)
        val response = DownloadResponse(
            changes = page,
            hasMore = window.size > page.size,
            nextAfter = page.lastOrNull()?.serverId ?: after,
            windowUntil = if (until > 0) until else log.lastOrNull()?.serverId ?: 0L,
        )
        return json.encodeToString(response)
    }

    private fun HttpExchange.answer(handler: () -> String) {
        val (status, body) = runCatching { 200 to handler() }.getOrElse { 400 to (it.message ?: "bad request") }
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
