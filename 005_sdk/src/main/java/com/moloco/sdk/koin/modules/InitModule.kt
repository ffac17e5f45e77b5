/*
 * Declares the SDK's initialization services for Koin. Each entry is a lazily created singleton,
 * so every lookup returns one shared instance per Koin context. AdFactoryImpl and InitServiceImpl
 * take their constructor arguments from the graph, while the two API singletons are built by hand
 * with fixed endpoints and settings.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.AdFactoryImpl
import com.moloco.sdk.internal.applicationPackageName
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitApi
import com.moloco.sdk.internal.services.init.InitApiImpl
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitServiceImpl
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.init.InitTrackingApiImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import com.moloco.sdk.xenoss.sdkdevkit.android.core.serverUrl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.BestAttemptPersistentHttpRequest

/**
 * Koin module providing the SDK initialization services.
 */
val InitModule = module {
    singleOf(::AdFactoryImpl) { bind<AdFactory>() }

    // The endpoint template holds a region placeholder and goes through serverUrl. The persistent
    // request object is created once, together with this singleton.
    single<InitTrackingApi> {
        InitTrackingApiImpl(
            serverUrl("https://noti-{{region}}.adsdk.example/sdk/init"),
            applicationPackageName(),
            BestAttemptPersistentHttpRequest()
        )
    }

    // The three services must be registered in the same Koin graph, or resolving InitApi throws.
    // The 5000 ms config timeout equals five seconds.
    single<InitApi> {
        InitApiImpl(
            generalDeviceInfoService = get<DeviceInfoService>(),
            appInfoService = get<AppInfoService>(),
            userTrackerService = get<UserTrackerService>(),
            sdkVersion = "1.7.0",
            initBaseUrl = serverUrl("https://sdkapi.dsp-api.example/sdkapiserver/v1"),
            initConfigTimeoutMs = 5000L,
            client = HttpClient()
        )
    }

    singleOf(::InitServiceImpl) { bind<InitService>() }
}
