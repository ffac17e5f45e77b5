/*
 * Waits for a network connection by polling the ConnectivityManager once a second; the factory
 * binds it to the application context.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.Context
import android.net.ConnectivityManager
import com.moloco.sdk.internal.android_context.getApplicationContext
import kotlinx.coroutines.delay

/**
 * Whether the device has a network connection.
 */
internal interface ConnectionStatusService {
    /**
     * Returns once the device is connected.
     */
    suspend fun awaitConnection()
}

internal fun ConnectionStatusService(): ConnectionStatusService = AndroidConnectionStatusService(getApplicationContext())

private const val CONNECTION_CHECK_INTERVAL_MILLIS = 1000L

internal class AndroidConnectionStatusService(private val context: Context) : ConnectionStatusService {
    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        // Without a ConnectivityManager the device counts as connected, so awaitConnection returns
        // at once; no active network counts as not connected.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return cm.activeNetworkInfo?.isConnected == true
    }

    override suspend fun awaitConnection() {
        // Checks before the first delay, so a connected device returns at once; otherwise the loop
        // ends only on connection or on cancellation.
        while (!isConnected()) delay(CONNECTION_CHECK_INTERVAL_MILLIS)
    }
}
