/*
 * Returns Dispatchers.IO, the blocking-IO coroutine pool, as the network dispatcher.
 */
package dev.talrilor.sqlitenow.oversqlite

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal fun oversqliteNetworkDispatcher(): CoroutineDispatcher = Dispatchers.IO
