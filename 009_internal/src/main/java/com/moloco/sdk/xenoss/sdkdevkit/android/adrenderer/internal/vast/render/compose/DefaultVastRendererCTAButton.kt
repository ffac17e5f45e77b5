/*
 * Supplies the default CTA button for defaultVastRenderer as a composable lambda that runs in a
 * BoxScope and takes a Boolean, a StateFlow of the current AdViewModel.AdPart and two callbacks.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.flow.StateFlow

/**
 * Default CTA button of [defaultVastRenderer], built with the default styling.
 */
@Composable
internal fun defaultVastRendererCTAButton(): @Composable BoxScope.(Boolean, StateFlow<AdViewModel.AdPart>, (Button) -> Unit, () -> Unit) -> Unit {
    // Calls defaultCTAButton from this same package with no arguments, so the lambda keeps its
    // default styling.
    return defaultCTAButton()
}
