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
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<AdCap> __insertionAdapterOfAdCap;

    public AdCapDao_Impl(final RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfAdCap = new EntityInsertionAdapter<AdCap>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // A row that conflicts on a unique key is replaced wholly, so the stored counters
                // become exactly the passed values and are not added to.
                return "INSERT OR REPLACE INTO `AdCap` (`placementId`,`dayAdsShown`,`dayStartUtcMillis`,`hourAdsShown`,`hourStartUtcMillis`) VALUES (?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, AdCap adCap) {
                if (adCap.getPlacementId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, adCap.getPlacementId());
                }
                supportSQLiteStatement.bindLong(2, (long) adCap.getDayAdsShown());
                if (adCap.getDayStartUtcMillis() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, adCap.getDayStartUtcMillis().longValue());
                }
                supportSQLiteStatement.bindLong(4, (long) adCap.getHourAdsShown());
                if (adCap.getHourStartUtcMillis() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindLong(5, adCap.getHourStartUtcMillis().longValue());
                }
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.moloco.sdk.internal.db.AdCapDao
    public Object insertOrUpdate(final AdCap adCap, Continuation<? super Unit> continuation) {
        // The true flag makes Room run this on its transaction executor, matching the explicit
        // transaction below.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                AdCapDao_Impl.this.__db.beginTransaction();
                try {
                    AdCapDao_Impl.this.__insertionAdapterOfAdCap.insert(adCap);
                    // Without this call, endTransaction rolls the insert back instead of
                    // committing.
                    AdCapDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AdCapDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.moloco.sdk.internal.db.AdCapDao
    public Object incrementAdShowCountAndTrySetDayHourStartTime(final String str, final long j, Continuation<? super Unit> continuation) {
        // The increment reads the current row and writes it back; running it in one transaction
        // stops two concurrent shows from both reading the same old count.
        return RoomDatabaseKt.withTransaction(this.__db, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object obj) {
                return AdCapDao_Impl.this.incrementInTransaction(str, j, (Continuation) obj);
            }
        }, continuation);
    }

    // Runs the interface's default increment logic inside the Room transaction.
    private Object incrementInTransaction(String str, long j, Continuation continuation) {
        return AdCapDao.DefaultImpls.incrementAdShowCountAndTrySetDayHourStartTime(this, str, j, continuation);
    }

    @Override // com.moloco.sdk.internal.db.AdCapDao
    public Object get(final String str, Continuation<? super AdCap> continuation) {
        final RoomSQLiteQuery roomSQLiteQueryAcquire = RoomSQLiteQuery.acquire("SELECT * FROM adcap WHERE placementId == ? LIMIT 1", 1);
        // A null id binds NULL, and "placementId == NULL" is never true in SQL, so get(null)
        // always returns null.
        if (str == null) {
            roomSQLiteQueryAcquire.bindNull(1);
        } else {
            roomSQLiteQueryAcquire.bindString(1, str);
        }
        // The false flag means no transaction is opened for this read; the cancellation signal
        // lets a cancelled coroutine abort the running query.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<AdCap>() {
            @Override // java.util.concurrent.Callable
            public AdCap call() throws Exception {
                String string;
                Long lValueOf;
                Long lValueOf2;
                Cursor cursorQuery = DBUtil.query(AdCapDao_Impl.this.__db, roomSQLiteQueryAcquire, false, null);
                try {
                    // Throws if the table lacks a named column, rather than reading from a wrong
                    // index.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "placementId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "dayAdsShown");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "dayStartUtcMillis");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "hourAdsShown");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "hourStartUtcMillis");
                    // Stays null when no row matches the id.
                    AdCap adCap = null;
                    if (cursorQuery.moveToFirst()) {
                        if (cursorQuery.isNull(columnIndexOrThrow)) {
                            string = null;
                        } else {
                            string = cursorQuery.getString(columnIndexOrThrow);
                        }
                        int i = cursorQuery.getInt(columnIndexOrThrow2);
                        if (cursorQuery.isNull(columnIndexOrThrow3)) {
                            lValueOf = null;
                        } else {
                            lValueOf = Long.valueOf(cursorQuery.getLong(columnIndexOrThrow3));
                        }
                        int i2 = cursorQuery.getInt(columnIndexOrThrow4);
                        if (cursorQuery.isNull(columnIndexOrThrow5)) {
                            lValueOf2 = null;
                        } else {
                            lValueOf2 = Long.valueOf(cursorQuery.getLong(columnIndexOrThrow5));
                        }
                        adCap = new AdCap(string, i, lValueOf, i2, lValueOf2);
                    }
                    return adCap;
                } finally {
                    // The cursor and the pooled query are released on every path; the query object
                    // must not be used after release.
                    cursorQuery.close();
                    roomSQLiteQueryAcquire.release();
                }
            }
        }, continuation);
    }
}
