/*
 * Classifies the active network for adapters. It reads the platform's NetworkInfo from
 * ConnectivityManager and maps the network type, and for mobile networks the subtype, to a
 * ConnectionType. One instance is built lazily from the adapter-access application context and
 * returned by every call to ConnectionStatusService().
 */
package com.moloco.sdk.adapter

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.moloco.sdk.common_adapter_internal.AdapterAccess

/**
 * The current connection, for bid requests.
 */
class ConnectionInfo(val type: ConnectionType)

interface ConnectionStatusService {
    /** Null when there is no connection. */
    suspend fun currentConnectionInfo(): ConnectionInfo?
}

private val instance: ConnectionStatusService by lazy { AndroidConnectionStatusService(AdapterAccess.ApplicationContext()) }

fun ConnectionStatusService(): ConnectionStatusService = instance

internal class AndroidConnectionStatusService(private val context: Context) : ConnectionStatusService {
    /**
     * NetworkInfo and the TYPE_ constants are deprecated platform APIs; the suppression covers
     * their use throughout this method.
     */
    @Suppress("DEPRECATION")
    override suspend fun currentConnectionInfo(): ConnectionInfo? {
        // A missing ConnectivityManager and an absent or disconnected active network both give
        // null, which the caller reads as no connection.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val network = cm.activeNetworkInfo?.takeIf { it.isConnected } ?: return null
        // Types other than Wi-Fi, Ethernet and mobile, such as Bluetooth or VPN, end as Unknown,
        // not null.
        val type = when (network.type) {
            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
            ConnectivityManager.TYPE_ETHERNET -> ConnectionType.Ethernet
            // Mobile networks are grouped by radio generation from the subtype. For example, HSPAP
            // maps to Mobile3g, LTE to Mobile4g and NR to Mobile5g; any other subtype, including
            // an unknown one, maps to MobileUnknown.
            ConnectivityManager.TYPE_MOBILE -> when (network.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> ConnectionType.Mobile2g
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> ConnectionType.Mobile3g
                TelephonyManager.NETWORK_TYPE_LTE -> ConnectionType.Mobile4g
                TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.Mobile5g
                else -> ConnectionType.MobileUnknown
            }
            else -> ConnectionType.Unknown
        }
        return ConnectionInfo(type)
    }
}
