/*
 * Stores crash reports through CrashReportDataSource, enforcing a length limit and a count limit
 * on insert and pruning expired entries before pending reports are read. enqueue serializes the
 * report, refuses it if too long, deletes the oldest rows to make room, then inserts it and turns
 * the row id into an InsertResult. The id-based methods pass straight to the data source.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashTunables
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDataSource
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportSerializer
import com.moloco.sdk.internal.error.crash.model.PendingCrashEvent
import com.moloco.sdk.internal.error.crash.model.StoredCrashReport

/**
 * Repository of the report related operations.
 */
internal class CrashReportRepositoryImpl(
    private val localDataSource: CrashReportDataSource,
    private val tunablesProvider: () -> CrashTunables = { CrashTunables.defaults() },
) : CrashReportRepository {

    /**
     * Enqueues one crash and returns [InsertResult] describing what happened.
     *
     * Never throws.
     */
    override fun enqueue(report: CrashReport, crashAppVersion: String, reportingUrl: String, nowMs: Long): InsertResult {
        return try {
            val json = CrashReportSerializer.serialize(report)
            // A JSON string longer than maxReportLength returns Failed before anything is deleted
            // or written.
            if (json.length > tunablesProvider().maxReportLength) return InsertResult.Failed

            // Evict the oldest entries so that the stored count stays within the limit after the insert.
            val overflow = localDataSource.count() - tunablesProvider().maxStoredReports + 1
            // Example: with 50 stored and a limit of 50, overflow is 1 and one row is deleted;
            // with 10 stored it is -39 and nothing is deleted.
            if (overflow > 0) {
                localDataSource.deleteOldest(overflow)
            }

            val rowId = localDataSource.insertReport(
                eventId = report.eventId,
                reportJson = json,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                crashTimestampMs = report.timestampSeconds * 1000L,
                nowMs = nowMs,
            )
            // A null row id, which the data source returns when the DAO inserted nothing, becomes
            // Ignored rather than Failed.
            if (rowId != null) InsertResult.Inserted(rowId) else InsertResult.Ignored
        } catch (e: Throwable) {
            // Any error from serialization or storage yields Ignored, which keeps the no-throw
            // promise.
            InsertResult.Ignored
        }
    }

    override suspend fun loadPendingReports(nowMs: Long): List<PendingCrashEvent> {
        val tunables = tunablesProvider()
        // Example: nowMs 100000 with retentionMs 30000 gives a cutoff of 70000.
        val createdBeforeMs = nowMs - tunables.retentionMs
        // Pruning runs first, so the returned list omits whatever deleteExpired removes for this
        // cutoff and attempt limit.
        localDataSource.deleteExpired(createdBeforeMs, tunables.maxAttempts)
        return localDataSource.loadPendingReports()
    }

    override suspend fun loadReport(id: Long): StoredCrashReport? {
        return localDataSource.getReport(id)
    }

    override suspend fun deleteReport(id: Long) = localDataSource.deleteById(id)

    override suspend fun rescheduleReport(id: Long, notBeforeMs: Long) =
        localDataSource.updateNotBeforeMs(id, notBeforeMs)

    override suspend fun incrementAttemptCount(id: Long) = localDataSource.incrementAttemptCount(id)
}
