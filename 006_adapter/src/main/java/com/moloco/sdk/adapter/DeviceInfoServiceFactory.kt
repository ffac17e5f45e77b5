@file:JvmName("DeviceInfoServiceKt")

package com.moloco.sdk.adapter

import com.moloco.sdk.common_adapter_internal.AdapterAccess

/**
 * Created on first use, so every DeviceInfoService() call returns this same shared instance.
 */
private val instance: AndroidDeviceInfoService by lazy {
    AndroidDeviceInfoService(
        context = AdapterAccess.ApplicationContext(),
    )
}

/**
 * Factory function for creating an instance of `DeviceInfoService`.
 *
 * @return An instance of `DeviceInfoService`.
 */
public fun DeviceInfoService(): DeviceInfoService = instance
