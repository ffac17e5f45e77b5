/*
 * Returns the app's label, package name and version name, and caches the first successful result.
 * Any exception during the lookup yields an AppInfo of empty strings.
 */
package com.moloco.sdk.internal.services

import android.content.Context

internal class AppInfoServiceImpl(private val context: Context) : AppInfoService {

    private var appInfo: AppInfo? = null
    override suspend fun invoke(): AppInfo {
        if (appInfo != null) return appInfo as AppInfo
        return runCatching {
            val appName = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
            val packageInfo = context.getPackageInfo()
            val packageName = packageInfo.packageName
            val appVersion = packageInfo.versionName
            AppInfo(
                appName = appName,
                bundle = packageName,
                appVersion = appVersion
            ).also {
                // Only a successful result is stored, so the empty fallback is never cached and
                // the next call tries again.
                appInfo = it
            }
        }.getOrNull() ?: AppInfo(
            appName = "",
            bundle = "",
            appVersion = ""
        )
    }
}
