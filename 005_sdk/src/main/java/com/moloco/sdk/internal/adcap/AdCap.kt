package com.moloco.sdk.internal.adcap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A placement's cap of shown ads per day and per hour.
 */
internal interface AdCap {
    /** Null: no cap. */
    suspend fun getRemainingAds(): Int?

    suspend fun incrementUsedAdCount()
}

/**
 * Show counts are written here, so that a count started when an ad shows is not cancelled with
 * the ad.
 */
internal object IncrementAdCapScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
