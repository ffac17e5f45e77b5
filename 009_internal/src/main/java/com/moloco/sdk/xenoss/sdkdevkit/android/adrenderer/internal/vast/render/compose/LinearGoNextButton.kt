/*
 * Picks the close countdown button on the last ad part and the skip countdown button otherwise,
 * then renders it from the view model's skip-countdown state. Clicks go to the view model's
 * onSkip, and render notices go to its onButtonRendered.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button

/**
 * Shows the close button on the last ad part and the skip button otherwise,
 * driven by the remaining seconds until the ad can be skipped.
 */
@Composable
internal fun BoxScope.LinearGoNextButton(
    linearVM: LinearViewModel,
    isLastAdPart: Boolean,
    adSkipCountdownButton: (@Composable BoxScope.(
        secondsLeft: Int,
        enabled: Boolean,
        visible: Boolean,
        onClick: () -> Unit,
        onButtonRendered: (Button) -> Unit,
    ) -> Unit)?,
    adCloseCountdownButton: (@Composable BoxScope.(
        secondsLeft: Int,
        enabled: Boolean,
        visible: Boolean,
        onClick: () -> Unit,
        onButtonRendered: (Button) -> Unit,
    ) -> Unit)?,
) {
    val countdownButton = if (isLastAdPart) adCloseCountdownButton else adSkipCountdownButton
    // If the chosen button is null, nothing is drawn and the countdown state is never collected.
    countdownButton?.let {
        val canSkipAfterSeconds by linearVM.canSkipAfterSeconds.collectAsState()
        // Example: null gives secondsLeft 0 and hides the button; 3 shows it disabled with 3 left;
        // 0 shows it enabled.
        it(
            canSkipAfterSeconds ?: 0,
            canSkipAfterSeconds == 0,
            canSkipAfterSeconds != null,
            linearVM::onSkip,
            linearVM::onButtonRendered,
        )
    }
}
