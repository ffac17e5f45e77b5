/*
 * Builds a VastLoaderImpl from tracking, platform and app-state services taken from
 * ServiceLocator, plus HTTP, product-type mapping and device-info helpers obtained from their
 * factories.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import android.content.Context
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.DeviceInfoServiceFactory

internal fun createVastLoader(context: Context): VastLoader {
    val httpClient = HttpClientFactory.create()
    val impressionHelper = ServiceLocator.TrackingModule.impressionHelper()
    val vastTracker = ServiceLocator.TrackingModule.vastTracker()
    val productTypeMapper = ProductTypeMapperFactory.create()
    val platformInfo = ServiceLocator.PlatformModule.platformInfo()
    val emAppState = ServiceLocator.AppStateModule.appState()
    // The context is used only here, for device info.
    val deviceInfoService = DeviceInfoServiceFactory.create(context)

    // Named arguments bind each dependency to its constructor parameter regardless of parameter
    // order.
    return VastLoaderImpl(
        httpClient = httpClient,
        impressionHelper = impressionHelper,
        vastTracker = vastTracker,
        productTypeMapper = productTypeMapper,
        platformInfo = platformInfo,
        emAppState = emAppState,
        deviceInfoService = deviceInfoService
    )
}
