/*
 * Declares the storage operations the crash pipeline uses, in model types rather than table
 * entities. Reports go in as separate fields with an explicit createdAtMs, and they come back as a
 * CrashReport2 or a list of PendingCrashEvent. deleteOldest, count and insertReport block the
 * caller; the rest are suspend functions in continuation form.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import com.moloco.sdk.internal.error.crash.model.CrashReport2;
import com.moloco.sdk.internal.error.crash.model.PendingCrashEvent;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CrashReportDataSource {

    public abstract void deleteOldest(int count);

    public abstract int count();

    @Nullable
    public abstract Object loadPendingReports(@NotNull Continuation<? super List<PendingCrashEvent>> continuation);

    /**
     * Returns a nullable boxed Long, so a caller must handle a null result as well as a row id.
     */
    @Nullable
    public abstract Long insertReport(@NotNull String eventId, @NotNull String reportJson, @NotNull String crashAppVersion,
            @NotNull String reportingUrl, long crashTimestampMs, long createdAtMs);

    @Nullable
    public abstract Object getReport(long id, @NotNull Continuation<? super CrashReport2> continuation);

    @Nullable
    public abstract Object incrementAttemptCount(long id, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    public abstract Object updateNotBeforeMs(long id, long notBeforeMs, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    public abstract Object deleteById(long id, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    public abstract Object deleteExpired(long createdBeforeMs, int maxAttempts, @NotNull Continuation<? super Integer> continuation);
}
