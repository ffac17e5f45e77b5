/*
 * Fetches this app's own package info, using the flags-object overload on Android 13 and up and
 * the deprecated int overload below that.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

@Suppress("DEPRECATION")
internal fun Context.getPackageInfo(): PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    packageManager.getPackageInfo(
        packageName, PackageManager.PackageInfoFlags.of(0)
    )
} else {
    packageManager.getPackageInfo(packageName, 0)
}
