/*
 * Describes the device for adapter bid requests and adapts the SDK's internal device info service
 * to that shape. On each call it asks the internal service and copies the fields across, mapping
 * hardware to hwVersion, osType to os, locale to language and carrier to mobileCarrier.
 */
package com.moloco.sdk.adapter

import android.content.Context

/**
 * The device, as bid requests describe it.
 */
class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val isTablet: Boolean,
    val os: String,
    val osVersion: String,
    val language: String,
    val mobileCarrier: String,
)

/**
 * The SDK's device info service, for the adapters.
 */
internal class AndroidDeviceInfoService(context: Context) : DeviceInfoService {
    /**
     * Fully qualified because the internal class has the same simple name as this one.
     */
    private val deviceInfoService = com.moloco.sdk.internal.services.AndroidDeviceInfoService(context)

    override suspend fun invoke(): DeviceInfo = deviceInfoService().let {
        DeviceInfo(it.manufacturer, it.model, it.hardware, it.isTablet, it.osType, it.osVersion, it.locale, it.carrier)
    }
}
