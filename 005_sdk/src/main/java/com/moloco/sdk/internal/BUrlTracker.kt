package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * BUrlTracker is responsible for taking burl
 * and orchestrating get request callback for it
 */
internal interface BUrlTracker {
    /**
     * sends a GET request to [burl]
     */
    fun invoke(burl: String, price: Float? = null)
}

/**
 * One shared tracker, built on first access and sending through a PersistentHttpRequest.
 */
internal val Instance by lazy {
    BUrlTrackerImpl(
        PersistentHttpRequest()
    )
}
