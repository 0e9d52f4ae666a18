/*
 * Adapts the receiver's updateRowMeta to a five-argument suspend function type, so it can be
 * passed where that function type is expected.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection

private class DefaultOversqliteClientDownloaderUpdateRowMeta(
    private val receiver: DefaultOversqliteClient,
) : suspend (SafeSQLiteConnection, String, String, Long, Boolean) -> Unit {
    override suspend fun invoke(
        connection: SafeSQLiteConnection,
        table: String,
        pk: String,
        serverVersion: Long,
        deleted: Boolean,
    ) {
        // Arguments are forwarded in order, so the connection, table, primary key, server version
        // and deleted flag reach updateRowMeta unchanged.
        receiver.updateRowMeta(connection, table, pk, serverVersion, deleted)
    }
}
