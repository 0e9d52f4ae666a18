/*
 * Applies one chunk of staged snapshot rows to local tables. The caller holds the upsert and
 * row-state plans in Ref holders, so they are prepared on the first chunk and reused for later
 * ones. Each row is written through the upsert plan and then recorded in the row-state plan. Any
 * failure is wrapped with the row's ordinal and table, but cancellation passes through unchanged.
 */
package dev.talrilor.sqlitenow.oversqlite

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

internal suspend fun applyStagedSnapshotProgress(
    workflow: OversqliteDownloadWorkflow,
    state: RuntimeState,
    statements: StatementCache,
    session: SnapshotSession,
    rows: List<StagedSnapshotRow>,
    upsertPlan: Ref.ObjectRef<SnapshotUpsertPlan?>,
    rowStatePlan: Ref.ObjectRef<SnapshotRowStatePlan?>,
    outboxMode: SnapshotRebuildOutboxMode,
) {
    // The first chunk prepares the plans and clears the managed tables once.
    if (upsertPlan.element == null) {
        // An empty first chunk is allowed only when the session declares zero rows. For example, a
        // rowCount of 5 with no rows fails here, before any table is cleared.
        require(session.rowCount == 0L || rows.isNotEmpty()) {
            "staged snapshot is missing its first declared row"
        }
        upsertPlan.element = workflow.localStore.prepareSnapshotUpsertPlan(statements)
        rowStatePlan.element = workflow.syncStateStore.prepareSnapshotRowStatePlan(statements)
        workflow.clearManagedTables(
            state,
            statements,
            outboxMode == SnapshotRebuildOutboxMode.CLEAR_ALL,
        )
    }
    // This always holds after the first chunk, but only if the caller passes the same Ref objects
    // with every chunk.
    val preparedUpsertPlan = checkNotNull(upsertPlan.element)
    val preparedRowStatePlan = checkNotNull(rowStatePlan.element)
    rows.forEach { row ->
        try {
            // Payloads that parse to an array or a primitive fail the cast and throw. That error
            // is then wrapped below.
            val payload = workflow.json.parseToJsonElement(row.payload) as? JsonObject
                ?: error("bundle row payload must be a JSON object for ${row.schemaName}.${row.tableName}")
            preparedUpsertPlan.upsertAuthoritativeRow(
                tableName = row.tableName,
                payload = payload,
            )
            preparedRowStatePlan.update(
                schemaName = row.schemaName,
                tableName = row.tableName,
                keyJson = row.keyJson,
                rowVersion = row.rowVersion,
            )
            workflow.applyExecutor.afterAppliedRowForTest()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // initCause keeps the original error attached beneath the row identification.
            throw SnapshotRowApplyException(
                row.rowOrdinal,
                row.schemaName,
                row.tableName,
            ).apply { initCause(t) }
        }
    }
}
