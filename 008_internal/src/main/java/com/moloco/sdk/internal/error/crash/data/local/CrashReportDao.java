/*
 * Declares the Room queries over the crash_reports table. insert, count and deleteOldest are
 * blocking calls. The rest are suspend functions in continuation-passing form, which return either
 * their result or a suspension marker.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface CrashReportDao {

    /**
     * The conflict strategy matches the INSERT OR IGNORE statement the implementation runs. A
     * clashing row is skipped and the returned id is -1 instead of an exception being thrown.
     */
    @Insert(onConflict = 5)
    public abstract long insert(@NotNull CrashReportEntity report);

    @Query(value = "SELECT id, event_id, not_before_ms FROM crash_reports ORDER BY created_at_ms ASC")
    @Nullable
    public abstract Object loadSummaries(@NotNull Continuation<? super List<PendingEventEntity>> continuation);

    @Query(value = "SELECT COUNT(*) FROM crash_reports")
    public abstract int count();

    /**
     * The subquery picks the count rows with the smallest created_at_ms, so for a count of 3 the
     * three oldest reports are removed. Rows that share a timestamp are taken in no fixed order.
     */
    @Query(value = "DELETE FROM crash_reports WHERE id IN (SELECT id FROM crash_reports ORDER BY created_at_ms ASC LIMIT :count)")
    public abstract void deleteOldest(int count);

    @Query(value = "SELECT * FROM crash_reports WHERE id = :id")
    @Nullable
    public abstract Object getById(long id, @NotNull Continuation<? super CrashReportEntity> continuation);

    @Query(value = "UPDATE crash_reports SET attempt_count = attempt_count + 1 WHERE id = :id")
    @Nullable
    public abstract Object incrementAttemptCount(long id, @NotNull Continuation<? super Unit> continuation);

    @Query(value = "UPDATE crash_reports SET not_before_ms = :notBeforeMs WHERE id = :id")
    @Nullable
    public abstract Object updateNotBeforeMs(long id, long notBeforeMs, @NotNull Continuation<? super Unit> continuation);

    @Query(value = "DELETE FROM crash_reports WHERE id = :id")
    @Nullable
    public abstract Object deleteById(long id, @NotNull Continuation<? super Unit> continuation);

    @Query(value = "DELETE FROM crash_reports WHERE created_at_ms < :createdBeforeMs OR attempt_count >= :maxAttempts")
    @Nullable
    public abstract Object deleteExpired(long createdBeforeMs, int maxAttempts, @NotNull Continuation<? super Integer> continuation);
}
