/*
 * Supplies the default mute button for defaultVastRenderer as a composable lambda in a BoxScope;
 * its click callback gets both a Button and a ButtonType, and another callback takes a Boolean.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * Default mute button of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererMuteButton(): @Composable BoxScope.(Boolean, Boolean, (Button, ButtonType) -> Unit, (Boolean) -> Unit) -> Unit {
    // Returns defaultMuteButton with its defaults, so any change to the lambda type declared above
    // must match that function's return type.
    return defaultMuteButton()
}
