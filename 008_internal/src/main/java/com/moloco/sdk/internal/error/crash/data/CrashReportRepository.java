/*
 * Defines how crash reports are stored and then delivered with retries. enqueue stores a report
 * synchronously and returns an InsertResult. The suspending methods load the reports that are due,
 * fetch one by id, and then delete it, reschedule it or count an attempt on it. The retry bounds
 * appear both as interface constants and on the RetryLimits singleton, with the same values.
 */
package com.moloco.sdk.internal.error.crash.data;

import com.moloco.sdk.internal.error.crash.model.CrashReport;
import com.moloco.sdk.internal.error.crash.model.CrashReport2;
import com.moloco.sdk.internal.error.crash.model.PendingCrashEvent;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CrashReportRepository {
    @NotNull
    RetryLimits retryLimits = RetryLimits.INSTANCE;
    int maxAttempts = 20;
    int batchSize = 10;
    /**
     * This is 864,000,000 ms, that is 86,400,000 per day times 10. The product stays below the int
     * maximum, so the all-int multiplication does not overflow before it widens to long.
     */
    long retentionMs = 24 * 60 * 60 * 1000 * 10;  // 10 days
    int maxReportBytes = 512 * 1024; // 512 KB

    final class RetryLimits {
        public static final RetryLimits INSTANCE = new RetryLimits();
        public static final int maxAttempts = 20;
        public static final int batchSize = 10;
        public static final long retentionMs = 24 * 60 * 60 * 1000 * 10;  // 10 days
        public static final int maxReportBytes = 512 * 1024; // 512 KB
    }

    @NotNull
    InsertResult enqueue(@NotNull CrashReport crashReport, @NotNull String crashAppVersion, @NotNull String reportingUrl, long crashTimestamp);
    @Nullable
    Object loadPendingReports(long currentTimeMs, @NotNull Continuation<? super List<PendingCrashEvent>> continuation);
    @Nullable
    Object loadReport(long id, @NotNull Continuation<? super CrashReport2> continuation);
    @Nullable
    Object deleteReport(long id, @NotNull Continuation<? super Unit> continuation);
    @Nullable
    Object rescheduleReport(long id, long notBeforeMs, @NotNull Continuation<? super Unit> continuation);
    @Nullable
    Object incrementAttemptCount(long id, @NotNull Continuation<? super Unit> continuation);
}
