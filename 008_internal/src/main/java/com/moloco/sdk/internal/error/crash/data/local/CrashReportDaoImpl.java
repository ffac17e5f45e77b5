/*
 * Implements the crash report queries against a Room database. Each write uses a prepared
 * statement or insertion adapter built once in the constructor, binds its arguments, and runs
 * inside a transaction that is marked successful only if execution does not throw. Blocking
 * methods run on the calling thread. Suspending ones hand a Callable to CoroutinesRoom.execute,
 * which runs it off the caller and resumes the continuation with its result. Read queries map
 * cursor columns back into CrashReportEntity or PendingEventEntity, and they close the cursor and
 * release the query in a finally block.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CrashReportDaoImpl implements CrashReportDao {
    /**
     * The database that every statement below is compiled against and every transaction is opened
     * on.
     */
    public final RoomDatabase __db;
    /**
     * Binds a CrashReportEntity into the insert statement; it is built once and reused for each
     * insert.
     */
    public final EntityInsertionAdapter<CrashReportEntity> __insertAdapterOfCrashReportEntity;
    /**
     * Each shared statement holds one write query. It is acquired before use and released in
     * finally, so the compiled statement can be reused by the next call.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteOldest;
    public final SharedSQLiteStatement __preparedStmtOfIncrementAttemptCount;
    public final SharedSQLiteStatement __preparedStmtOfUpdateNotBeforeMs;
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

    public CrashReportDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfCrashReportEntity = new EntityInsertionAdapter<CrashReportEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an entity id of 0 into NULL so the database assigns the key,
                // and any other id is stored as given. The nine placeholders follow the column
                // list in order.
                return "INSERT OR IGNORE INTO `crash_reports` (`id`,`event_id`,`report_json`,`crash_app_version`,`reporting_url`,`crash_timestamp_ms`,`attempt_count`,`not_before_ms`,`created_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CrashReportEntity value) {
                // Binding indexes 1 to 9 must match the column order in the query above. The four
                // string columns are bound as SQL NULL when the entity field is null; the numeric
                // fields are bound directly.
                stmt.bindLong(1, value.getId());
                if (value.getEventId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEventId());
                }
                if (value.getReportJson() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getReportJson());
                }
                if (value.getCrashAppVersion() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCrashAppVersion());
                }
                if (value.getReportingUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getReportingUrl());
                }
                stmt.bindLong(6, value.getCrashTimestampMs());
                stmt.bindLong(7, value.getAttemptCount());
                stmt.bindLong(8, value.getNotBeforeMs());
                stmt.bindLong(9, value.getCreatedAtMs());
            }
        };
        this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM crash_reports WHERE id IN (SELECT id FROM crash_reports ORDER BY created_at_ms ASC LIMIT ?)";
            }
        };
        this.__preparedStmtOfIncrementAttemptCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE crash_reports SET attempt_count = attempt_count + 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfUpdateNotBeforeMs = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE crash_reports SET not_before_ms = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM crash_reports WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM crash_reports WHERE created_at_ms < ? OR attempt_count >= ?";
            }
        };
    }

    @Override
    public long insert(final CrashReportEntity report) {
        // Throws if a suspending Room transaction is in progress, because this method blocks the
        // calling thread instead.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        final long rowId;
        try {
            // insertAndReturnId gives the new row id, or -1 when INSERT OR IGNORE skipped the row
            // because of a conflict. Callers must check for -1, since no exception is raised in
            // that case.
            rowId = __insertAdapterOfCrashReportEntity.insertAndReturnId(report);
            __db.setTransactionSuccessful();
        } finally {
            // endTransaction in finally commits only when setTransactionSuccessful was reached. If
            // the insert threw, the transaction is rolled back and the exception propagates.
            __db.endTransaction();
        }
        return rowId;
    }

    @Override
    public void deleteOldest(final int count) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = __preparedStmtOfDeleteOldest.acquire();
        // Arguments are bound before the transaction opens. A count of 0 deletes nothing, and a
        // negative count removes every row because SQLite treats a negative LIMIT as no limit.
        statement.bindLong(1, count);
        __db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is released after endTransaction on every path, so a failed delete
            // still hands it back for reuse.
            __preparedStmtOfDeleteOldest.release(statement);
        }
    }

    @Override
    public Object incrementAttemptCount(final long id, final Continuation<? super Unit> continuation) {
        // The true flag makes Room run the Callable inside a transaction on its own executor, and
        // the caller suspends until the update completes. An id with no row updates nothing and
        // raises no error.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement statement = __preparedStmtOfIncrementAttemptCount.acquire();
                statement.bindLong(1, id);
                __db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfIncrementAttemptCount.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object updateNotBeforeMs(final long id, final long notBeforeMs, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement statement = __preparedStmtOfUpdateNotBeforeMs.acquire();
                // Binding order follows the SQL text: the SET value is placeholder 1 and the WHERE
                // id is placeholder 2. Swapping them would write the id into not_before_ms.
                statement.bindLong(1, notBeforeMs);
                statement.bindLong(2, id);
                __db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfUpdateNotBeforeMs.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteById(final long id, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement statement = __preparedStmtOfDeleteById.acquire();
                // Deleting an id that does not exist changes no rows and still completes normally.
                statement.bindLong(1, id);
                __db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteById.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteExpired(final long createdBeforeMs, final int maxAttempts, final Continuation<? super Integer> continuation) {
        // Returns the number of rows removed, as reported by executeUpdateDelete. For example, a
        // row created at 1,000 with 3 attempts is removed when createdBeforeMs is 2,000. It is
        // also removed when createdBeforeMs is 500 and maxAttempts is 3, since 3 >= 3 meets the
        // second condition.
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final SupportSQLiteStatement statement = __preparedStmtOfDeleteExpired.acquire();
                statement.bindLong(1, createdBeforeMs);
                statement.bindLong(2, maxAttempts);
                __db.beginTransaction();
                final Integer deleted;
                try {
                    deleted = statement.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteExpired.release(statement);
                }
                // The count is returned only after the transaction and the statement are finished,
                // so an update that throws never reaches this line.
                return deleted;
            }
        }, continuation);
    }

    @Override
    public int count() {
        // Runs synchronously on the caller's thread with no arguments bound. COUNT(*) yields one
        // row, and the moveToFirst fallback of 0 covers an empty cursor.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM crash_reports", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(__db, query, false, null);
        final int result;
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            } else {
                result = 0;
            }
        } finally {
            // The cursor and query are released even when reading fails, so the pooled
            // RoomSQLiteQuery is returned on every path.
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public Object getById(final long id, final Continuation<? super CrashReportEntity> continuation) {
        // The query is built and bound before the coroutine starts, and it is released inside the
        // Callable once the cursor has been read.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM crash_reports WHERE id = ?", 1);
        query.bindLong(1, id);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        // false means no transaction is opened for this read. The cancellation signal lets Room
        // cancel the query when the coroutine is cancelled.
        return CoroutinesRoom.execute(__db, false, cancellationSignal, new Callable<CrashReportEntity>() {
            @Override
            public CrashReportEntity call() throws Exception {
                final Cursor cursor = DBUtil.query(__db, query, false, null);
                final CrashReportEntity result;
                try {
                    // Columns are looked up by name because SELECT * does not fix their positions
                    // here. A missing column throws instead of reading the wrong value.
                    final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_id");
                    final int reportJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "report_json");
                    final int crashAppVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "crash_app_version");
                    final int reportingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reporting_url");
                    final int crashTimestampMsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "crash_timestamp_ms");
                    final int attemptCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attempt_count");
                    final int notBeforeMsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "not_before_ms");
                    final int createdAtMsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at_ms");
                    // Only the first row is read; if no row has this id, the result is null.
                    if (cursor.moveToFirst()) {
                        final long rowId = cursor.getLong(idIndex);
                        final String eventId;
                        // Each string column maps SQL NULL to a Java null, while the numeric
                        // columns below are read directly.
                        if (cursor.isNull(eventIdIndex)) {
                            eventId = null;
                        } else {
                            eventId = cursor.getString(eventIdIndex);
                        }
                        final String reportJson;
                        if (cursor.isNull(reportJsonIndex)) {
                            reportJson = null;
                        } else {
                            reportJson = cursor.getString(reportJsonIndex);
                        }
                        final String crashAppVersion;
                        if (cursor.isNull(crashAppVersionIndex)) {
                            crashAppVersion = null;
                        } else {
                            crashAppVersion = cursor.getString(crashAppVersionIndex);
                        }
                        final String reportingUrl;
                        if (cursor.isNull(reportingUrlIndex)) {
                            reportingUrl = null;
                        } else {
                            reportingUrl = cursor.getString(reportingUrlIndex);
                        }
                        final long crashTimestampMs = cursor.getLong(crashTimestampMsIndex);
                        final int attemptCount = cursor.getInt(attemptCountIndex);
                        final long notBeforeMs = cursor.getLong(notBeforeMsIndex);
                        final long createdAtMs = cursor.getLong(createdAtMsIndex);
                        result = new CrashReportEntity(rowId, eventId, reportJson, crashAppVersion, reportingUrl,
                                crashTimestampMs, attemptCount, notBeforeMs, createdAtMs);
                    } else {
                        result = null;
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                return result;
            }
        }, continuation);
    }

    @Override
    public Object loadSummaries(final Continuation<? super List<PendingEventEntity>> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id, event_id, not_before_ms FROM crash_reports ORDER BY created_at_ms ASC",
                0);
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, cancellationSignal, new Callable<List<PendingEventEntity>>() {
            @Override
            public List<PendingEventEntity> call() throws Exception {
                final Cursor cursor = DBUtil.query(__db, query, false, null);
                final List<PendingEventEntity> result;
                try {
                    // The list is presized to the row count, and an empty table yields an empty
                    // list, not null.
                    result = new ArrayList<>(cursor.getCount());
                    // Columns are read by position 0, 1 and 2, which must stay in the order of the
                    // SELECT list. Rows arrive with the oldest created_at_ms first.
                    while (cursor.moveToNext()) {
                        final long rowId = cursor.getLong(0);
                        final String eventId;
                        if (cursor.isNull(1)) {
                            eventId = null;
                        } else {
                            eventId = cursor.getString(1);
                        }
                        final long notBeforeMs = cursor.getLong(2);
                        result.add(new PendingEventEntity(rowId, eventId, notBeforeMs));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Lists the type converter classes this DAO needs. None are needed because every column is a
     * long, int or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
