package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.Composable

/**
 * Returns null: [defaultVastRenderer] has no default for this part.
 */
@Composable
internal fun defaultVastRendererEmpty(): Nothing? {
    // Nothing? admits only null, so this can fill any nullable slot.
    return null
}
