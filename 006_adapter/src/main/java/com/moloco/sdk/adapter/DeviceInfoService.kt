package com.moloco.sdk.adapter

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
