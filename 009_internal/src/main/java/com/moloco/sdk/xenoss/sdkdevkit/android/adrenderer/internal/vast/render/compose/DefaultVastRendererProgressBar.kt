package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress

/**
 * Default progress bar of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererProgressBar(): @Composable BoxScope.(Boolean, PlaybackProgress) -> Unit {
    // The result is a BoxScope extension, so callers can only invoke it inside a Box's content.
    return defaultProgressBar()
}
