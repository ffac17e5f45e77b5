package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import androidx.compose.runtime.internal.StabilityInferred

/**
 * This is the OpenRTB Native event tracking method ID, kept as the raw integer.
 */
@StabilityInferred(parameters = 0)
internal object NativeOrtbEventTrackerMethodType {
    /**
     * img: Impression image or 1x1 pixel.
     */
    const val Image = 1
}
