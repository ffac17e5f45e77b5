@file:JvmName("LocationServiceKt")

package com.moloco.sdk.adapter

import com.moloco.sdk.common_adapter_internal.AdapterAccess

/**
 * Built lazily on first use; every LocationService() call shares it.
 */
private val instance by lazy {
    GoogleLocationService(
        AdapterAccess.ApplicationContext()
    )
}

fun LocationService(): LocationService = instance
