/*
 * Maps the active network's ConnectivityManager type to NetworkInfo: Wi-Fi, cellular carrying the
 * carrier from DeviceInfoService, or otherwise no network.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.net.ConnectivityManager

/**
 * Provides information about the device's network status.
 */
internal class NetworkInfoServiceImpl(
    private val context: Context,
    private val deviceInfoService: DeviceInfoService
) : NetworkInfoService {
    override suspend operator fun invoke(): NetworkInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network fails both checks and yields NoNetwork, as do types other than
        // Wi-Fi and mobile.
        return when {
            cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI -> NetworkInfo.WifiNetwork
            cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE ->
                NetworkInfo.CellularNetwork(
                    carrier = deviceInfoService().carrier
                )
            else -> NetworkInfo.NoNetwork
        }
    }
}
