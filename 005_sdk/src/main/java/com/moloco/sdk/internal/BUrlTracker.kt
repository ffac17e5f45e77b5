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
private val Instance by lazy {
    BUrlTrackerImpl(
        PersistentHttpRequest()
    )
}

internal fun BUrlTracker(): BUrlTracker = Instance

/**
 * Calls the bid's billing URL once, with its price macro filled.
 */
internal class BUrlTrackerImpl(private val persistentHttpRequest: PersistentHttpRequest) : BUrlTracker {
    override fun invoke(burl: String, price: Float?) {
        persistentHttpRequest.send(burl.substituteMacroses(price))
    }
}
