/*
 * Stores and reads per-placement ad show counters (day and hour counts plus the start time of each
 * window) through Room. Writes go through one insert-or-replace adapter, reads run a single-row
 * query and map the columns back into an AdCap, and the increment call runs the interface's
 * default logic inside a Room transaction. Each suspend method takes a Continuation and returns
 * Object, following Kotlin's suspend calling convention as seen from Java.
 */
package com.moloco.sdk.internal.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class AdCapDao_Impl implements AdCapDao {
    /**
     * Shared database handle used by every operation here.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<AdCap> __insertionAdapterOfAdCap;

    public AdCapDao_Impl(final RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // Built once in the constructor, so the compiled insert statement is reused on each
        // insert.
        this.__insertionAdapterOfAdCap = new EntityInsertionAdapter<AdCap>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE overwrites a conflicting row instead of failing, so insertOrUpdate
                // acts as an upsert.
                return "INSERT OR REPLACE INTO `AdCap` (`placementId`,`dayAdsShown`,`dayStartUtcMillis`,`hourAdsShown`,`hourStartUtcMillis`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AdCap adCap) {
                // Bind indices are 1-based and follow the column order in the SQL above. A
                // nullable field binds SQL NULL, so a null dayStartUtcMillis is stored as NULL and
                // read back as null by get.
                if (adCap.getPlacementId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, adCap.getPlacementId());
                }
                // The counts are primitive ints, so they are bound as longs with no null check.
                statement.bindLong(2, adCap.getDayAdsShown());
                if (adCap.getDayStartUtcMillis() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, adCap.getDayStartUtcMillis().longValue());
                }
                statement.bindLong(4, adCap.getHourAdsShown());
                if (adCap.getHourStartUtcMillis() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, adCap.getHourStartUtcMillis().longValue());
                }
            }
        };
    }

    /**
     * Returns an empty list because every column maps directly to a string or a number, so no type
     * converters are needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertOrUpdate(final AdCap adCap, Continuation<? super Unit> continuation) {
        // The true argument marks this call as transactional for Room's coroutine dispatch.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the
                // finally block then rolls the work back.
                AdCapDao_Impl.this.__db.beginTransaction();
                try {
                    AdCapDao_Impl.this.__insertionAdapterOfAdCap.insert(adCap);
                    AdCapDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AdCapDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object incrementAdShowCountAndTrySetDayHourStartTime(final String placementId, final long nowUtcMillis, Continuation<? super Unit> continuation) {
        // withTransaction suspends and runs the block in one transaction, so DAO calls made by the
        // default logic join it.
        return RoomDatabaseKt.withTransaction(this.__db, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return AdCapDao_Impl.this.incrementInTransaction(placementId, nowUtcMillis, (Continuation) obj);
            }
        }, continuation);
    }

    // Runs the interface's default increment logic inside the Room transaction.
    private Object incrementInTransaction(String placementId, long nowUtcMillis, Continuation continuation) {
        // DefaultImpls holds Kotlin interface default bodies. Passing this makes that body call
        // back into this DAO.
        return AdCapDao.DefaultImpls.incrementAdShowCountAndTrySetDayHourStartTime(this, placementId, nowUtcMillis, continuation);
    }

    @Override
    public Object get(final String placementId, Continuation<? super AdCap> continuation) {
        // acquire takes a pooled query with one argument slot, and it must be released after use.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM adcap WHERE placementId == ? LIMIT 1", 1);
        if (placementId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, placementId);
        }
        // The false argument means no transaction is used. The cancellation signal lets coroutine
        // cancellation abort the running query.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<AdCap>() {
            @Override
            public AdCap call() throws Exception {
                String storedPlacementId;
                Long dayStartUtcMillis;
                Long hourStartUtcMillis;
                Cursor cursor = DBUtil.query(AdCapDao_Impl.this.__db, query, false, null);
                try {
                    // Fails immediately if the result lacks an expected column, rather than
                    // reading the wrong index.
                    int placementIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "placementId");
                    int dayAdsShownIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dayAdsShown");
                    int dayStartUtcMillisIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dayStartUtcMillis");
                    int hourAdsShownIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hourAdsShown");
                    int hourStartUtcMillisIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hourStartUtcMillis");
                    // Stays null when no row matches, so an unknown placement resumes the caller
                    // with null.
                    AdCap adCap = null;
                    if (cursor.moveToFirst()) {
                        if (cursor.isNull(placementIdIndex)) {
                            storedPlacementId = null;
                        } else {
                            storedPlacementId = cursor.getString(placementIdIndex);
                        }
                        int dayAdsShown = cursor.getInt(dayAdsShownIndex);
                        if (cursor.isNull(dayStartUtcMillisIndex)) {
                            dayStartUtcMillis = null;
                        } else {
                            dayStartUtcMillis = Long.valueOf(cursor.getLong(dayStartUtcMillisIndex));
                        }
                        int hourAdsShown = cursor.getInt(hourAdsShownIndex);
                        if (cursor.isNull(hourStartUtcMillisIndex)) {
                            hourStartUtcMillis = null;
                        } else {
                            hourStartUtcMillis = Long.valueOf(cursor.getLong(hourStartUtcMillisIndex));
                        }
                        adCap = new AdCap(storedPlacementId, dayAdsShown, dayStartUtcMillis, hourAdsShown, hourStartUtcMillis);
                    }
                    return adCap;
                } finally {
                    // Closes the cursor and returns the query to the pool even when mapping
                    // throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }
}
