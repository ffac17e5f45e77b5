/*
 * Acts as a factory function: each call builds a new SdkEventUrlTrackerImpl backed by a new
 * PersistentHttpRequest.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

internal object SdkEventUrlTrackerInstanceFactory : () -> SdkEventUrlTrackerImpl {
    override fun invoke(): SdkEventUrlTrackerImpl {
        return SdkEventUrlTrackerImpl(
            PersistentHttpRequest(),
        )
    }
}
