/*
 * Adapts NetworkStatusService to a plain Boolean function that reports current network
 * availability.
 */
package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.services.NetworkStatusService

internal class NetworkAvailabilityCheck(
    private val status: NetworkStatusService,
) : () -> Boolean {
    override fun invoke(): Boolean = status.isNetworkAvailable()
}
