/*
 * Adapts CrashReportDao to the CrashReportDataSource interface that the repository uses,
 * translating between stored entities and domain models. Inserts build a CrashReportEntity stamped
 * with nowMs and turn the DAO's sentinel id into null. Reads map full rows to StoredCrashReport
 * and summary rows to PendingCrashEvent. The remaining calls forward their arguments to the DAO
 * unchanged.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.PendingCrashEvent
import com.moloco.sdk.internal.error.crash.model.StoredCrashReport

/**
 * Wrapper around [CrashReportDao].
 */
internal class CrashLocalDataSourceImpl(
    private val dao: CrashReportDao,
): CrashReportDataSource {

    override fun insertReport(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        crashTimestampMs: Long,
        nowMs: Long,
    ): Long? {
        // createdAtMs takes nowMs, the insert time, which is separate from crashTimestampMs, the
        // time of the crash itself.
        val id = dao.insert(
            CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                crashTimestampMs = crashTimestampMs,
                createdAtMs = nowMs,
            ),
        )
        // Returning null for NOT_FOUND_ID lets the repository report Ignored instead of passing on
        // -1 as a row id.
        return if (id == NOT_FOUND_ID) null else id
    }

    override fun count(): Int = dao.count()

    override fun deleteOldest(count: Int) = dao.deleteOldest(count)

    override suspend fun loadPendingReports(): List<PendingCrashEvent> {
        // Only id, eventId and notBeforeMs are read from each summary row; in this class the
        // report body is available only through getReport.
        return dao.loadSummaries().map {
            PendingCrashEvent(it.id, it.eventId, it.notBeforeMs)
        }
    }

    override suspend fun incrementAttemptCount(id: Long) =  dao.incrementAttemptCount(id)

    override suspend fun updateNotBeforeMs(id: Long, notBeforeMs: Long) =  dao.updateNotBeforeMs(id, notBeforeMs)

    override suspend fun deleteById(id: Long) = dao.deleteById(id)

    override suspend fun deleteExpired(createdBeforeMs: Long, maxAttempts: Int) = dao.deleteExpired(createdBeforeMs, maxAttempts)

    override suspend fun getReport(id: Long): StoredCrashReport? = dao.getById(id)?.toDomain()

    private fun CrashReportEntity.toDomain(): StoredCrashReport = StoredCrashReport(
        id = id,
        eventId = eventId,
        reportJson = reportJson,
        crashAppVersion = crashAppVersion,
        reportingUrl = reportingUrl,
        crashTimestampMs = crashTimestampMs,
        attemptCount = attemptCount,
        notBeforeMs = notBeforeMs,
        createdAtMs = createdAtMs,
    )

    private companion object {
        /** Id returned by [CrashReportDao.insert] when no row was inserted. */
        private const val NOT_FOUND_ID = -1L
    }
}
