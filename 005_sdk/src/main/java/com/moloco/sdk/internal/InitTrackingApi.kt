package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.core.serverUrl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * An interface for tracking the initialization status of the app.
 */
interface InitTrackingApi {
    /**
     * Tracks the initialization status of the app.
     *
     * @param initStatus The status of the initialization process.
     * @param region The user's region, which is US by default.
     */
    operator fun invoke(
        initStatus: Result<Unit, Int?>,
        region: String = DefaultRegion,
    )

    companion object {
        // Used as the region when a caller passes none; it fills the {{region}} placeholder.
        const val DefaultRegion = "US"
    }
}

/**
 * Lazily created InitTrackingApiImpl instance.
 */
private val instance: InitTrackingApiImpl by lazy {
    // Built once on first use, so the package name is read only then.
    InitTrackingApiImpl(serverUrl("https://noti-{{region}}.init-tracking.example/sdk/init"), applicationPackageName(), PersistentHttpRequest())
}

internal fun InitTrackingApi(): InitTrackingApi = instance
