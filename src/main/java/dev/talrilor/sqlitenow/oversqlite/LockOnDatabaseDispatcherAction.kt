/*
 * Holds a suspend lambda and runs it when invoked, returning its result unchanged.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineScope

internal class LockOnDatabaseDispatcherAction(
    private val action: suspend () -> Any?,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? = action()
}
