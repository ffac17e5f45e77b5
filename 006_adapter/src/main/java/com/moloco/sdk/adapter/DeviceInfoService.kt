package com.moloco.sdk.adapter

import com.moloco.sdk.common_adapter_internal.AdapterAccess

/**
 * Service interface to retrieve device information.
 */
public interface DeviceInfoService {
    /**
     * Retrieves the current device information.
     *
     * @return An instance of `DeviceInfo` containing the details of the device.
     */
    public suspend operator fun invoke(): DeviceInfo
}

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
