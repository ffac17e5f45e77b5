package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource

/**
 * Default VAST icon of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererVastIcon(): @Composable BoxScope.(PreparedVastResource, () -> Unit, () -> Unit) -> Unit {
    // The result needs a PreparedVastResource and two callbacks, and only a composable caller can
    // obtain it.
    return defaultVastIcon()
}
