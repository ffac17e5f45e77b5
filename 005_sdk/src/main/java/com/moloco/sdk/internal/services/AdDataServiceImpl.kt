/*
 * Reads the device advertising ID through Google Play services, and reports it as unavailable when
 * the lookup throws, when tracking is limited or when no ID comes back.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdDataServiceImpl(
    private val context: Context
) : AdDataService {
    override fun advertisingData(): AdData {
        runCatching {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        }.getOrNull()?.run {
            // Limited ad tracking wins even when an ID is present.
            return if (isLimitAdTrackingEnabled) {
                AdData.Unavailable
            } else {
                id?.let {
                    AdData.Available(it)
                }
            } ?: AdData.Unavailable
        }
        return AdData.Unavailable
    }
}
