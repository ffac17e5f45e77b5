/*
 * Defines the event URL tracker, a factory for it, and an implementation that writes the event
 * time into the URL before sending it.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Calls an SDK event URL of the bid (e.g. on show success) when that event happens at [timestamp].
 */
internal interface SdkEventUrlTracker {
    operator fun invoke(url: String, timestamp: Long)
}

/**
 * Delegates to SdkEventUrlTrackerInstanceFactory, so callers never pick the implementation
 * themselves.
 */
internal fun SdkEventUrlTracker(): SdkEventUrlTracker = SdkEventUrlTrackerInstanceFactory()

/**
 * Fills the [TIMESTAMP] macro and sends the URL through the persistent transport.
 */
internal class SdkEventUrlTrackerImpl(private val persistentHttpRequest: PersistentHttpRequest) : SdkEventUrlTracker {
    override fun invoke(url: String, timestamp: Long) {
        // Every [TIMESTAMP] occurrence is replaced, and a URL without one is sent unchanged.
        persistentHttpRequest.send(url.replace("[TIMESTAMP]", timestamp.toString()))
    }
}
