package com.moloco.sdk.internal

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.ApplicationContext

/**
 * Service for fetching current [AdPrivacyData] in a coroutine-friendly manner.
 */
interface AdPrivacyService {
    suspend operator fun invoke(): AdPrivacyData
}

/**
 * Factory for the coroutine-friendly [AdPrivacyService] used to fetch current [AdPrivacyData].
 */
fun AdvertisingId(): AdPrivacyService = Instance

/**
 * [AdPrivacyService] implementation that uses the Google Play Advertising ID Client API
 * to retrieve the current [AdPrivacyData].
 */
private val Instance by lazy { GoogleAdPrivacyService(ApplicationContext()) }

/**
 * The anonymous advertising ID used when a real advertising ID is not available.
 */
private const val ANON_AD_ID = "00000000-0000-0000-0000-000000000000"

/**
 * Implementation of [AdPrivacyService] that retrieves advertising identifier and
 * privacy settings using Google Play Services.
 *
 * @property context The application context used to communicate with Google Play Services.
 */
@Suppress("TooGenericExceptionCaught")
private class GoogleAdPrivacyService(private val context: Context) : AdPrivacyService {

    /**
     * Retrieves the current advertising identifier and privacy settings from Google Play Services.
     *
     * This method uses [AdvertisingIdClient.getAdvertisingIdInfo] internally to obtain:
     * - Advertising ID
     * - Limit ad tracking status
     *
     * @return [AdPrivacyData] containing the current advertising ID and privacy settings.
     */
    override suspend fun invoke(): AdPrivacyData {
        // The Play Services lookup blocks, so it runs on the IO dispatcher rather than the
        // caller's thread.
        return withContext(context = Dispatchers.IO) {
            // Any failure here, such as Play Services being unavailable, becomes null and takes
            // the anonymous fallback below.
            val adIdInfo = runCatching {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            }.getOrNull()
            if (adIdInfo != null) {
                // When tracking is limited the real ID is replaced with the anonymous one, even if
                // Play Services returned it.
                val storedAdId = if (adIdInfo.isLimitAdTrackingEnabled) {
                    ANON_AD_ID
                } else {
                    // A missing ID also falls back to the anonymous one.
                    adIdInfo.id ?: ANON_AD_ID
                }
                AdPrivacyData(
                    id = storedAdId,
                    isLimitAdTrackingEnabled = adIdInfo.isLimitAdTrackingEnabled
                )
            } else {
                // If the lookup failed, tracking is reported as limited.
                AdPrivacyData(
                    id = ANON_AD_ID,
                    isLimitAdTrackingEnabled = true
                )
            }
        }
    }
}
