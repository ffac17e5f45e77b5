package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.core.serverUrl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Lazily created InitTrackingApiImpl instance.
 */
private val instance: InitTrackingApiImpl by lazy {
    // Built once on first use, so the package name is read only then.
    InitTrackingApiImpl(serverUrl("https://noti-{{region}}.init-tracking.example/sdk/init"), applicationPackageName(), PersistentHttpRequest())
}

internal fun InitTrackingApi(): InitTrackingApi = instance
