package com.moloco.sdk.internal.services

/**
 * Represents the type of network connection active.
 */
internal sealed class NetworkInfo {
    object NoNetwork : NetworkInfo()
    object WifiNetwork : NetworkInfo()
    /**
     * Only the cellular case carries data, because a carrier name applies only to mobile
     * connections.
     */
    class CellularNetwork(
        val carrier: String, // mobile carrier e.g. Verizon
    ) : NetworkInfo()
}
