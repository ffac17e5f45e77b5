package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Default replay button of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererReplayButton(): @Composable BoxScope.(Boolean, (Button) -> Unit, () -> Unit) -> Unit {
    // The factory is called with no arguments, so its own default styling applies; its result must
    // fit this declared type.
    return defaultReplayButton()
}
