/*
 * Exposes the close countdown button that defaultVastRenderer uses by default, as a composable
 * lambda that runs inside a BoxScope.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Default close countdown button of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererAdCloseCountdownButton(): @Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (Button) -> Unit) -> Unit {
    // Calls defaultAdCloseCountdownButton from the ui package with no arguments, so all styling
    // comes from its defaults, and the lambda type declared above must match its return type.
    return defaultAdCloseCountdownButton()
}
