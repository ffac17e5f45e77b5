package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Default skip countdown button of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererAdSkipCountdownButton(): @Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (Button) -> Unit) -> Unit {
    // This has the same lambda shape as the close countdown default, but it comes from a separate
    // factory.
    return defaultAdSkipCountdownButton()
}
