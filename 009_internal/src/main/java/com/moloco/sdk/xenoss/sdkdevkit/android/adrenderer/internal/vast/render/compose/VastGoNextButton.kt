/*
 * Composes the skip or close controls that move past the current ad part, forwarding optional
 * custom countdown button slots. A linear part gets its own LinearGoNextButton, driven by that
 * part's view model. CompanionOrNoAdPartGoNextButton is composed in every case, driven by the
 * whole-ad view model.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

@Composable
fun BoxScope.VastGoNextButton(
    adViewModel: AdViewModel,
    currentAdPart: AdViewModel.AdPart?,
    adSkipCountdownButton: (@Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (Button) -> Unit) -> Unit)?,
    adCloseCountdownButton: (@Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (Button) -> Unit) -> Unit)?
) {
    // With no current ad part, the ad is treated as being on its last part, so the
    // companion-or-no-part button receives true.
    val isLastAdPart = currentAdPart?.isLastAdPart ?: true
    // For a linear part, both this button and the companion-or-no-part button below are composed.
    if (currentAdPart is AdViewModel.AdPart.Linear) {
        LinearGoNextButton(
            linearVM = currentAdPart.viewModel,
            isLastAdPart = currentAdPart.isLastAdPart,
            adSkipCountdownButton = adSkipCountdownButton,
            adCloseCountdownButton = adCloseCountdownButton
        )
    }

    CompanionOrNoAdPartGoNextButton(
        adVM = adViewModel,
        isLastAdPart = isLastAdPart,
        adSkipCountdownButton = adSkipCountdownButton,
        adCloseCountdownButton = adCloseCountdownButton
    )
}
