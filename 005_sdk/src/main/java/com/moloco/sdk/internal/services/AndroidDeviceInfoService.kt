/*
 * Builds a device snapshot from build constants, the default locale's language, the telephony
 * operator name and the system display density. Null build strings and a missing telephony service
 * become empty strings.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.getSystemService
import com.moloco.sdk.R
import java.util.Locale

internal class AndroidDeviceInfoService(
    private val context: Context
) : DeviceInfoService {
    /**
     * The resource is read once, on the first invoke, and reused after that.
     */
    private val isTablet by lazy {
        context.resources.getBoolean(R.bool.isTablet)
    }

    /**
     * Density comes from the system resources rather than the given context.
     */
    override suspend fun invoke(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        hardware = Build.HARDWARE ?: "",
        isTablet = isTablet,
        osType = "android",
        osVersion = Build.VERSION.RELEASE,
        osVersionCode = Build.VERSION.SDK_INT,
        locale = Locale.getDefault().language,
        carrier = context.getSystemService<TelephonyManager>()?.networkOperatorName ?: "",
        density = Resources.getSystem().displayMetrics.density
    )
}
