package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.runtime.MutableState

import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * Lambda for handling mute or unmute button click to toggle mute state and update callbacks.
 *
 * @param onMuteChange Invoked when the mute/unmute button is clicked.
 * @param mute The current mute state of the video.
 * @param onButtonReplaced Invoked with the replaced button and the type that replaces it.
 * @param extraOnClick Optional extra action run after the click is handled.
 * @param muteButtonLayoutState The mutable state holding the mute button layout.
 */
internal class MuteToggleClickHandler(
    private val onMuteChange: (Boolean) -> Unit,
    private val mute: Boolean,
    private val onButtonReplaced: (Button, ButtonType) -> Unit,
    private val extraOnClick: (() -> Unit)?,
    private val muteButtonLayoutState: MutableState<Button>,
): () -> Unit {
    /**
     * All steps read the mute value captured at construction, not the toggled one. For example,
     * with mute true: onMuteChange(false) runs, the state gets a MUTE button at the old position
     * and size, and it is reported as replaced by UNMUTE.
     */
    override fun invoke() {
        onMuteChange(!mute) // Toggle mute/unmute for the next click.

        // Keep the current button type with its last position and size.
        muteButtonLayoutState.value = Button(if (mute) ButtonType.MUTE else ButtonType.UNMUTE, muteButtonLayoutState.value.position, muteButtonLayoutState.value.size)

        // Report that the button is replaced by the opposite type.
        onButtonReplaced(muteButtonLayoutState.value, if (mute) ButtonType.UNMUTE else ButtonType.MUTE)
        // Runs last, after the mute change, the state update and the replacement report.
        extraOnClick?.invoke()
    }
}
