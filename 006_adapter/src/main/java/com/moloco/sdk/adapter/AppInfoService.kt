/*
 * Exposes the SDK's app info to adapters as a small AppInfo built from the internal service's
 * bundle and version. The service is created lazily from the adapter-access application context
 * and shared by every caller.
 */
package com.moloco.sdk.adapter

import com.moloco.sdk.common_adapter_internal.AdapterAccess
import com.moloco.sdk.internal.services.AppInfoServiceImpl

/**
 * The app's package name and version, for bid requests.
 */
class AppInfo(val packageName: String, val version: String)

interface AppInfoService {
    suspend operator fun invoke(): AppInfo
}

private val instance: AppInfoService by lazy {
    val sdkAppInfoService = AppInfoServiceImpl(AdapterAccess.ApplicationContext())
    object : AppInfoService {
        // A missing app version becomes an empty string, so AppInfo always has a non-null version.
        override suspend fun invoke(): AppInfo = sdkAppInfoService().let { AppInfo(it.bundle, it.appVersion ?: "") }
    }
}

fun AppInfoService(): AppInfoService = instance
