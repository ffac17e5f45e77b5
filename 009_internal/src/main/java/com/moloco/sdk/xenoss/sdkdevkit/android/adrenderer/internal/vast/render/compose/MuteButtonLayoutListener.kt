package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.MutableState

import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * Listener for when a new mute/unmute button is rendered.
 * Updates the mute button layout state and invokes the onButtonReplaced callback.
 *
 * @param onButtonReplaced The function to invoke when the mute/unmute button is rendered.
 * @param mute Whether the current button being rendered is a mute button.
 * @param muteButtonLayoutState The mutable state holding the mute button layout.
 */
internal class MuteButtonLayoutListener(
    private val onButtonReplaced: (Button, ButtonType) -> Unit,
    private val mute: Boolean,
    private val muteButtonLayoutState: MutableState<Button>,
): (Button) -> Unit {
    /**
     * Called with each newly rendered button. The mute flag fixed at construction decides whether
     * the button is reported as MUTE or UNMUTE.
     */
    override fun invoke(it: Button) {
        // The state is stored first, so the callback receives the same button the state now holds.
        muteButtonLayoutState.value = it

        // Reports the latest rendered button with its mute/unmute type.
        onButtonReplaced(muteButtonLayoutState.value, if (mute) ButtonType.MUTE else ButtonType.UNMUTE)
    }
}
