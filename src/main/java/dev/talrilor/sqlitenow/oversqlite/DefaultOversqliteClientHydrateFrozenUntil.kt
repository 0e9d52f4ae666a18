/*
 * Writes a shared mutable frozenUntil value into the client info table; the value is read only
 * when invoke runs.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DefaultOversqliteClientHydrateFrozenUntil(
    private val client: DefaultOversqliteClient,
    private val frozenUntil: Ref.LongRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no WHERE clause, every row of _sync_client_info gets this current_window_until.
        client.db.execSQL("UPDATE _sync_client_info SET current_window_until=${frozenUntil.element}")
    }
}
