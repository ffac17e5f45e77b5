/*
 * Reads the Google Play services advertising info on the IO dispatcher and turns it into
 * AdPrivacyData, putting FAKE_ID in place of the id whenever the info can't be read, has no id, or
 * has limited tracking set. A single lazily built instance bound to the application context is
 * returned by AdvertisingId().
 */
package com.moloco.sdk.adapter

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.moloco.sdk.common_adapter_internal.AdapterAccess
import kotlinx.coroutines.withContext

internal class GoogleAdPrivacyService(
    private val context: Context,
) : AdPrivacyService {
    override suspend operator fun invoke(): AdPrivacyData {
        return withContext(AdapterAccess.DispatcherProvider().io) {
            val advertisingInfo: AdvertisingIdClient.Info? =
                try {
                    // Any Throwable from the lookup becomes null, so invoke always returns data
                    // instead of throwing.
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (ignored: Throwable) {
                    // ignore
                    null
                }

            advertisingInfo?.let {
                val adId =
                    if (it.isLimitAdTrackingEnabled) {
                        // With limited tracking the real id is withheld even when one is present.
                        FAKE_ID
                    } else {
                        it.id ?: FAKE_ID
                    }
                AdPrivacyData(
                    id = adId,
                    isLimitAdTrackingEnabled = it.isLimitAdTrackingEnabled,
                )
            } ?: run {
                // Info that couldn't be read is reported as limited tracking with FAKE_ID.
                AdPrivacyData(
                    id = FAKE_ID,
                    isLimitAdTrackingEnabled = true,
                )
            }
        }
    }

    companion object {
        private const val FAKE_ID: String = "00000000-0000-0000-0000-000000000000"
    }
}

/**
 * The application context is first read on the first call to AdvertisingId().
 */
private val advertisingId: AdPrivacyService by lazy { GoogleAdPrivacyService(AdapterAccess.ApplicationContext()) }

/**
 * The device's advertising id and limit-ad-tracking flag (Google Play services).
 */
fun AdvertisingId(): AdPrivacyService = advertisingId
