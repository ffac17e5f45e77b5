/*
 * Shows a countdown button in a companion or no-ad part that moves the viewer to the next ad part,
 * driven by the view model's go-next state. It picks the close or skip button settings, watches
 * goNextAction as Compose state, and turns it into visibility, a starting countdown and whether
 * clicks work.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.LifecycleAwareAdCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

@Composable
internal fun BoxScope.CompanionOrNoAdPartGoNextButton(
    adVM: AdViewModel,
    isLastAdPart: Boolean,
    adSkipCountdownButton: AdCountdownButton?,
    adCloseCountdownButton: AdCountdownButton?,
) {
    // The last ad part shows a close button, earlier parts show a skip button.
    val button: AdCountdownButton? = if (isLastAdPart) {
        adCloseCountdownButton
    } else {
        adSkipCountdownButton
    }
    // With no settings for the chosen button, nothing is drawn and goNextAction is not collected.
    if (button != null) {
        val goNextAction: AdViewModel.GoNextAction by adVM.goNextAction.collectAsState()
        // For example, RequiresDelay with 5 seconds starts the countdown at 5 but leaves clicking
        // off, since only Available enables it; other states start at 0.
        LifecycleAwareAdCountdownButton(
            visible = (goNextAction !is AdViewModel.GoNextAction.NotAvailable),
            initialSecondsLeft = (
                goNextAction as? AdViewModel.GoNextAction.RequiresDelay
                )?.seconds ?: 0,
            canClickAfterCountdown = (goNextAction is AdViewModel.GoNextAction.Available),
            onCountdownFinished = adVM::onGoNextActionDelayPassed,
            onClick = adVM::onGoNextAction,
            onButtonRendered = adVM::onButtonRendered,
            basedOnAdCountdownButton = button,
        )
    }
}
