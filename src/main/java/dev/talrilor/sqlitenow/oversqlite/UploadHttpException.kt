package dev.talrilor.sqlitenow.oversqlite

import io.ktor.http.HttpStatusCode

/** The server answered an upload with a status that is not a success. */
class UploadHttpException(
    val status: HttpStatusCode,
    val body: String,
) : Exception("upload failed with status $status: $body")
