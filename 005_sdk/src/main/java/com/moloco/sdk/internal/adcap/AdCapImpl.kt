/*
 * Reports how many ads a placement may still show under optional day and hour caps, using counts
 * stored through AdCapDao. getRemainingAds drops any expired or future-dated window before
 * comparing with the caps. incrementUsedAdCount records a show inside IncrementAdCapScope's
 * context.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.internal.db.AdCap as AdCapEntity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.utcNowEpochMillis
import kotlinx.coroutines.withContext

internal class AdCapImpl(
    private val placementId: String,
    private val dayCap: Int?,
    private val hourCap: Int?,
    private val adCapDao: AdCapDao,
) : AdCap {

    /**
     * With no stored row, returns an entity built from placementId alone; window resets apply only
     * to the returned copy and are never written back here.
     */
    private suspend fun getAdCap(): AdCapEntity {
        val existing = adCapDao.get(placementId)
        if (existing == null) {
            return AdCapEntity(placementId)
        }

        val nowUtcMillis = utcNowEpochMillis()

        var validatedDayStartMillis: Long? = existing.dayStartUtcMillis
        var validatedHourStartMillis: Long? = existing.hourStartUtcMillis
        var validatedDayAdsShown = existing.dayAdsShown
        var validatedHourAdsShown = existing.hourAdsShown

        // Reset the day window if it starts in the future or a full day (ms) has elapsed.
        val dayElapsedMillis = validatedDayStartMillis?.let { nowUtcMillis - it }
        // Example: a start 90,000,000 ms ago gives elapsed above 86,400,000, so the day count
        // becomes 0; the !! holds because elapsed is non-null whenever the start is.
        if (validatedDayStartMillis != null && (validatedDayStartMillis > nowUtcMillis || 86_400_000L - dayElapsedMillis!! <= 0)) {
            validatedDayStartMillis = null
            validatedDayAdsShown = 0
        }

        // Reset the hour window if it starts in the future or a full hour (ms) has elapsed.
        val hourElapsedMillis = validatedHourStartMillis?.let { nowUtcMillis - it }
        if (validatedHourStartMillis != null && (validatedHourStartMillis > nowUtcMillis || 3_600_000L - hourElapsedMillis!! <= 0)) {
            validatedHourStartMillis = null
            validatedHourAdsShown = 0
        }

        return AdCapEntity(
            placementId = placementId,
            dayAdsShown = validatedDayAdsShown,
            dayStartUtcMillis = validatedDayStartMillis,
            hourAdsShown = validatedHourAdsShown,
            hourStartUtcMillis = validatedHourStartMillis
        )
    }

    override suspend fun getRemainingAds(): Int? {

        val adCap = getAdCap()

        val dayAdsShown = adCap.dayAdsShown
        val hourAdsShown = adCap.hourAdsShown

        // A null cap is read as 0 here, but that result is used only when its cap is set; counts
        // above a cap give 0, not a negative number.
        val remainingDayAds = ((dayCap ?: 0) - dayAdsShown).coerceAtLeast(0)
        val remainingHourAds = ((hourCap ?: 0) - hourAdsShown).coerceAtLeast(0)

        // Example: dayCap 10 with 7 shown and hourCap 2 with 2 shown gives min(3, 0) = 0; null
        // means neither cap is set.
        return when {
            hourCap != null && dayCap != null -> minOf(remainingDayAds, remainingHourAds)
            dayCap != null -> remainingDayAds
            hourCap != null -> remainingHourAds
            else -> null
        }
    }

    override suspend fun incrementUsedAdCount(): Unit = withContext(IncrementAdCapScope.coroutineContext) {
        adCapDao.incrementAdShowCountAndTrySetDayHourStartTime(placementId, utcNowEpochMillis())
    }
}
