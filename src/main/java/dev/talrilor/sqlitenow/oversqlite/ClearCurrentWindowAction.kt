/*
 * Resets current_window_until to 0, and with no WHERE clause every row of _sync_client_info is
 * updated.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class ClearCurrentWindowAction(
    private val client: DefaultOversqliteClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        client.db.execSQL("UPDATE _sync_client_info SET current_window_until=0")
    }
}
