/*
 * Exposes DefaultOversqliteClient.upsertBusinessFromPayload as a suspend function value bound to
 * one client, taking a connection, a table name, a key and a JSON payload.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.serialization.json.JsonElement

/** Bound suspend reference to [DefaultOversqliteClient.upsertBusinessFromPayload]. */
internal class UpsertBusinessFromPayloadReference(receiver: Any) :
    FunctionReferenceImpl(
        5,
        receiver,
        DefaultOversqliteClient::class.java,
        "upsertBusinessFromPayload",
        "upsertBusinessFromPayload(Ldev/talrilor/sqlitenow/core/SafeSQLiteConnection;Ljava/lang/String;Ljava/lang/String;Lkotlinx/serialization/json/JsonElement;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0
    ),
    suspend (SafeSQLiteConnection, String, String, JsonElement) -> Any? {
    /**
     * The receiver is typed Any, so the cast is only checked when invoked; a receiver of the wrong
     * type throws ClassCastException then, and otherwise the call's result is returned as is.
     */
    override suspend fun invoke(db: SafeSQLiteConnection, table: String, key: String, payload: JsonElement) =
        (this.receiver as DefaultOversqliteClient).upsertBusinessFromPayload(db, table, key, payload)
}
