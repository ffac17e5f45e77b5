/*
 * Supplies a fixed, inert AdViewModel for the NativeMedium video template, where every state flow
 * starts at a constant value and every callback body is empty. The only ad part it exposes is a
 * linear video whose model likewise ignores click, mute, skip, playback, progress and error
 * events. No method here writes to any flow, so a renderer collecting them sees only the initial
 * values: replay unavailable, CTA available, audio muted, start at zero, no skip countdown and no
 * privacy icon.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NativeMediumVideoAdViewModel : AdViewModel {

    override val canReplay: StateFlow<Boolean> = MutableStateFlow(false)
    override fun onReplay() { }
    /**
     * The getter builds a new flow on every read, so two reads return distinct objects, each
     * holding NotAvailable.
     */
    override val goNextAction: StateFlow<AdViewModel.GoNextAction>
        get() = MutableStateFlow(AdViewModel.GoNextAction.NotAvailable)
    override fun onGoNextActionDelayPassed() { }
    override fun onGoNextAction() { }
    override val ctaAvailable: StateFlow<Boolean> = MutableStateFlow(true)
    override fun onCTA() { }
    /**
     * Built once per view model instance, and the anonymous linear model inside is built with it,
     * so instances never share playback state.
     */
    override val currentAdPart: StateFlow<AdViewModel.AdPart> = MutableStateFlow(
        AdViewModel.AdPart.Linear(
            object : LinearViewModel {
                // Fixed remote MP4 over https, so the player needs network access to show
                // anything.
                override val videoUri: String = "https://file-examples.com/storage/fee472ce6e64b122ba0c8b3/2017/04/file_example_MP4_640_3MG.mp4"
                override val hasClickThrough: Boolean = true
                override fun onClickThrough(position: Position) { }
                override fun onButtonRendered(button: Button) { }
                override fun onButtonUnRendered(buttonType: Button.ButtonType) { }
                override fun destroy() { }
                // Starts at 0 ms; because the flow is mutable, a player may write a new position
                // here, but no code in this class reads it back.
                override val startFromMillis: MutableStateFlow<ValueWrapper<Long>> = MutableStateFlow(ValueWrapper(0))
                override val mute: MutableStateFlow<Boolean> = MutableStateFlow(true)
                override fun onMuteChange(mute: Boolean) { }
                override val vastPrivacyIcon: MutableStateFlow<PreparedVastResource?> = MutableStateFlow(null)
                override fun onVastPrivacyIconClick() { }
                override fun onVastPrivacyIconDisplayed() { }
                // Stays null, since onSkip and the other callbacks never assign it.
                override val canSkipAfterSeconds: MutableStateFlow<Int?> = MutableStateFlow(null)
                override fun onSkip() { }
                override fun onIsPlaying(isPlaying: Boolean) { }
                override fun onProgress(progress: PlaybackProgress) { }
                override fun onError(error: String?) { }
                override fun onDisplayStarted() { }
            },
            false
        )
    )
    override fun onButtonRendered(button: Button) { }
    override fun onButtonUnRendered(buttonType: Button.ButtonType) { }
}
