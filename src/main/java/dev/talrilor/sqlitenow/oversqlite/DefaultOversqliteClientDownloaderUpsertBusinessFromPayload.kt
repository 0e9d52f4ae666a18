/*
 * Adapts the receiver's upsertBusinessFromPayload to a four-argument suspend function type, so the
 * upsert can be passed where that function type is expected.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlinx.serialization.json.JsonElement

private class DefaultOversqliteClientDownloaderUpsertBusinessFromPayload(
    private val receiver: DefaultOversqliteClient,
) : suspend (SafeSQLiteConnection, String, String, JsonElement) -> Unit {
    override suspend fun invoke(
        connection: SafeSQLiteConnection,
        table: String,
        pk: String,
        payload: JsonElement,
    ) {
        // Forwards the connection, table, primary key and JSON payload in order, with no
        // conversion of the payload.
        receiver.upsertBusinessFromPayload(connection, table, pk, payload)
    }
}
