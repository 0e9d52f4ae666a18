/*
 * Exposes DefaultOversqliteClient.updateRowMeta as a suspend function value bound to one client,
 * so it can be passed where a suspend function of connection, table, key, server version and
 * deleted flag is expected.
 */
package dev.talrilor.sqlitenow.oversqlite

import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound suspend reference to [DefaultOversqliteClient.updateRowMeta]. */
internal class UpdateRowMetaReference(receiver: Any) :
    FunctionReferenceImpl(
        6,
        receiver,
        DefaultOversqliteClient::class.java,
        "updateRowMeta",
        "updateRowMeta(Ldev/talrilor/sqlitenow/core/SafeSQLiteConnection;Ljava/lang/String;Ljava/lang/String;JZLkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0
    ),
    suspend (SafeSQLiteConnection, String, String, Long, Boolean) -> Any? {
    /**
     * Casts the stored receiver back to DefaultOversqliteClient, so a receiver of another type
     * fails here with ClassCastException rather than at construction.
     */
    override suspend fun invoke(db: SafeSQLiteConnection, table: String, key: String, serverVersion: Long, deleted: Boolean) =
        (this.receiver as DefaultOversqliteClient).updateRowMeta(db, table, key, serverVersion, deleted)
}
