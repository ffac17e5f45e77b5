/*
 * Schedules crash report uploads as WorkManager one-time jobs that run CrashReportUploadWorker
 * once a network connection is available. Each request is unique per event id and carries the row
 * id and event id as input data. It backs off exponentially from 30 s when the worker asks for a
 * retry. Immediate enqueues and restored pending reports keep any existing work of the same name.
 * A delayed enqueue appends after unfinished work, or replaces work that failed or was cancelled.
 * Enqueue failures are logged and swallowed.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorker
import java.util.concurrent.TimeUnit

internal class CrashReportDelivery(
    private val persistentWorker: PersistentWorker,
    private val repository: CrashReportRepository,
    private val nowMillis: () -> Long = NowMillis,
) : DeliveryScheduler {
    override fun enqueue(rowId: Long, eventId: String) {
        enqueueWork(rowId, eventId, initialDelayMs = 0L, policy = ExistingWorkPolicy.KEEP)
    }

    override fun enqueueWithDelay(
        rowId: Long,
        eventId: String,
        delayMs: Long,
    ) {
        enqueueWork(
            rowId,
            eventId,
            initialDelayMs = delayMs,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
        )
    }

    override suspend fun enqueuePending() {
        repository.loadPendingReports(nowMillis()).forEach { report ->
            val delayMs = (report.notBeforeMs - nowMillis()).coerceAtLeast(0L)
            enqueueWork(
                report.rowId,
                report.eventId,
                initialDelayMs = delayMs,
                policy = ExistingWorkPolicy.KEEP,
            )
        }
    }

    private fun enqueueWork(
        rowId: Long,
        eventId: String,
        initialDelayMs: Long,
        policy: ExistingWorkPolicy,
    ) {
        try {
            val request = OneTimeWorkRequestBuilder<CrashReportUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_DELAY_MS,
                    TimeUnit.MILLISECONDS,
                )
                .setInputData(
                    Data.Builder()
                        .putLong("crash_report_row_id", rowId)
                        .putString("crash_report_event_id", eventId)
                        .build(),
                )
                .apply {
                    // Zero or negative delays skip setInitialDelay, so the job is eligible to run
                    // at once.
                    if (initialDelayMs > 0L) {
                        setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                    }
                }
                .build()
            // The unique name ties all work for one event together, so the policy decides whether
            // a second enqueue for that event is dropped or chained.
            persistentWorker.enqueueUniqueWork(workName(eventId), policy, request)
        } catch (e: Throwable) {
            // Throwable is caught, so a scheduling failure never propagates to enqueue,
            // enqueueWithDelay or enqueuePending.
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", e)
        }
    }

    private object NowMillis : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }

    private companion object {
        const val TAG = "CrashReportDelivery"
        const val RETRY_DELAY_MS = 30_000L
        const val WORK_NAME_PREFIX = "moloco_crash_report_"

        /**
         * For example, eventId abc gives moloco_crash_report_abc.
         */
        fun workName(eventId: String): String =
            "$WORK_NAME_PREFIX$eventId"
    }
}
