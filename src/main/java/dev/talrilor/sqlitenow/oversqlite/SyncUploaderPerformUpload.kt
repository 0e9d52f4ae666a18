/*
 * Sends a prepared batch of local changes to the sync server and returns the decoded reply as a
 * Result. It rebuilds the request with primary keys taken from the prepared override map, logs the
 * outgoing changes when verbose logging is on, and posts the request as JSON to the configured
 * upload path. A non-success status becomes a failed Result carrying the status and the response
 * text. Otherwise the decoding outcome is returned, with per-change statuses logged first.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.common.sqliteNowLogger
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.uploadPrepared(
    prepared: SyncUploader.PreparedUpload,
    uploader: SyncUploader,
): Result<UploadResponse> {
    // Each change whose sourceChangeId has an entry in pkOverride is sent with that pk instead;
    // changes with no entry keep their own pk.
    val wireRequest = prepared.request.copy(
        changes = prepared.request.changes.map { ch ->
            ch.copy(pk = prepared.pkOverride[ch.sourceChangeId] ?: ch.pk)
        },
    )

    if (uploader.config.verboseLogs) {
        // INFO: High-level upload operation
        sqliteNowLogger.i { "SyncUploader: uploading ${wireRequest.changes.size} changes" }
        sqliteNowLogger.i { "SyncUploader: lastServerSeqSeen=${wireRequest.lastServerSeqSeen}" }
        
        // Per-change details; payloads only at DEBUG
        wireRequest.changes.forEachIndexed { index, change ->
            sqliteNowLogger.i { "SyncUploader: change[$index] table=${change.table} op=${change.op} pk=${change.pk} serverVersion=${change.serverVersion}" }
            // Changes without a payload log only the summary line.
            if (change.payload != null) {
                sqliteNowLogger.d { "SyncUploader: change[$index] payload=${change.payload}" }
            }
        }
        
        // DEBUG: Full request body
        sqliteNowLogger.d { "SyncUploader: full request payload: $wireRequest" }
    }

    val resp = uploader.http.post {
        url(uploader.config.uploadPath)
        contentType(ContentType.Application.Json)
        setBody(wireRequest)
    }

    if (!resp.status.isSuccess()) {
        // If reading the error body itself fails, an empty string stands in, so the HTTP failure
        // is still reported.
        val text = runCatching { resp.bodyAsText() }.getOrDefault("")
        
        if (uploader.config.verboseLogs) {
            // ERROR: Upload failure details
            sqliteNowLogger.e { "SyncUploader: upload failed with status=${resp.status}" }
            sqliteNowLogger.e { "SyncUploader: error response body: $text" }
        }
        
        return Result.failure(UploadHttpException(resp.status, text))
    }

    // Decoding errors stay inside the Result instead of being thrown, so a malformed success body
    // reaches the caller as a failure.
    val body = runCatching { resp.body<UploadResponse>() }
    
    // Logging is skipped when decoding failed; that failure is still returned unchanged below.
    if (uploader.config.verboseLogs && body.isSuccess) {
        val response = body.getOrNull()
        // INFO: Upload success summary
        sqliteNowLogger.i { "SyncUploader: upload successful, accepted=${response?.accepted}" }
        sqliteNowLogger.i { "SyncUploader: highestServerSeq=${response?.highestServerSeq}" }
        
        // Per-change results
        response?.statuses?.forEachIndexed { index, status ->
            sqliteNowLogger.i { "SyncUploader: status[$index] sourceChangeId=${status.sourceChangeId} status=${status.status} newServerVersion=${status.newServerVersion}" }
            if (status.message != null) {
                sqliteNowLogger.i { "SyncUploader: status[$index] message=${status.message}" }
            }
            if (status.invalid != null) {
                sqliteNowLogger.w { "SyncUploader: status[$index] invalid=${status.invalid}" }
            }
        }

        // DEBUG: Full response body
        sqliteNowLogger.d { "SyncUploader: full response: $response" }
    }

    return body
}
