/*
 * Holds the event-type code for native event trackers, and impression is the only type defined
 * here.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal object NativeOrtbEventTrackerEventType {
    /**
     * Impression event.
     */
    const val Impression = 1
}
