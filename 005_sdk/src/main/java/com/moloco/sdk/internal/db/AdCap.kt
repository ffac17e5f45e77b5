/*
 * Provides a Room entity and DAO for show counts per placement. Each row holds day and hour
 * counters and the time each window began. The increment reads and then replaces the row inside
 * one transaction, so the read and the write act as a single unit.
 */
package com.moloco.sdk.internal.db

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction

/**
 * How many ads a placement showed in its current day and hour windows, and when they started.
 */
@Entity
data class AdCap(
    @PrimaryKey val placementId: String,
    val dayAdsShown: Int = 0,
    val dayStartUtcMillis: Long? = null,
    val hourAdsShown: Int = 0,
    val hourStartUtcMillis: Long? = null,
)

@Dao
interface AdCapDao {
    /**
     * REPLACE overwrites the existing row that has the same placementId primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(adCap: AdCap)

    @Query("SELECT * FROM adcap WHERE placementId == :placementId LIMIT 1")
    suspend fun get(placementId: String): AdCap?

    /**
     * Counts one more show in both windows; a window without a start starts now.
     */
    @Transaction
    suspend fun incrementAdShowCountAndTrySetDayHourStartTime(placementId: String, nowUtcMillis: Long) {
        // A missing row starts at zero counts with no window starts, so the first show stores
        // counts of 1 and sets both starts to nowUtcMillis. Windows are never reset here: an
        // existing start is kept and both counts keep growing.
        val adCap = get(placementId) ?: AdCap(placementId)
        insertOrUpdate(
            adCap.copy(
                dayAdsShown = adCap.dayAdsShown + 1,
                dayStartUtcMillis = adCap.dayStartUtcMillis ?: nowUtcMillis,
                hourAdsShown = adCap.hourAdsShown + 1,
                hourStartUtcMillis = adCap.hourStartUtcMillis ?: nowUtcMillis,
            ),
        )
    }
}
