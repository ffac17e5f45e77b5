package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import androidx.compose.runtime.internal.StabilityInferred

/**
 * For Image Assets (Native Object Assets/Image Type)
 */
@StabilityInferred(parameters = 0)
internal object NativeOrtbImageAssetType {
    /**
     * The app icon
     */
    const val Icon = 1

    /**
     * General purpose image
     */
    const val Main = 3
}
