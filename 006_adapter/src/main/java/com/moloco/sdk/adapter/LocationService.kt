/*
 * Hands out one shared GoogleLocationService, created lazily on first call with the application
 * context.
 */
package com.moloco.sdk.adapter

import com.moloco.sdk.common_adapter_internal.AdapterAccess

interface LocationService {
    suspend operator fun invoke(): LocationData?
}

private val instance by lazy {
    GoogleLocationService(
        AdapterAccess.ApplicationContext()
    )
}

fun LocationService(): LocationService = instance
