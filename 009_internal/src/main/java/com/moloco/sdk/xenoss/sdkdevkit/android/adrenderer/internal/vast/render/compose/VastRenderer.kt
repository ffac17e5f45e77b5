package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_BUTTON_DP_SIZE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_COLOR
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.defaultButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType
import kotlinx.coroutines.flow.StateFlow

/**
 * Default vast ad renderer. It renders the current ad part (DEC / Linear / Companion)
 * and the buttons shown on top of it, given the current state of the view model.
 *
 * @param adViewModel Vast view model to handle ad events.
 * @param modifier Modify the composable renderer.
 * @param backgroundColor Set the background color.
 * @param ReplayButton Represents the UI of the replay button. By default is a replay icon.
 * @param MuteButton Represents the UI of the mute button.
 * @param AdCloseCountdownButton Represents the UI of the close button. By default is the close ad button.
 * @param AdSkipCountdownButton Represents the UI of the skip counter. By default is the skip ad button.
 * @param CTAButton Represents the UI of the cta button. By default there is a button in the bottomEnd corner.
 * @param overrideVastContainerOnClick Override the on click callback of the different ad
 * elements: DEC, Companion, Linear.
 * @param ProgressBar Represents the UI of the playback progress.
 * @param VastIcon Represents the vast icon of the ad screen.
 * @param PlaybackControl Represents the UI to show play and pause controls. By default there is no UI.
 */
@Composable
public fun VastRenderer(
    adViewModel: AdViewModel,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Black,
    ReplayButton: (@Composable BoxScope.(canReplay: Boolean, onButtonRendered: (Button) -> Unit, onReplay: () -> Unit) -> Unit)? = defaultReplayButton(),
    MuteButton: (@Composable BoxScope.(isPlaying: Boolean, mute: Boolean, onButtonReplaced: (Button, ButtonType) -> Unit, onMuteChange: (Boolean) -> Unit) -> Unit)? = defaultMuteButton(),
    AdCloseCountdownButton: (@Composable BoxScope.(countDown: Int, podEnded: Boolean, canClose: Boolean, onClose: () -> Unit, onButtonRendered: (Button) -> Unit) -> Unit)? = defaultAdCloseCountdownButton(),
    AdSkipCountdownButton: (@Composable BoxScope.(countDown: Int, podEnded: Boolean, canSkip: Boolean, onSkip: () -> Unit, onButtonRendered: (Button) -> Unit) -> Unit)? = defaultAdSkipCountdownButton(),
    CTAButton: (@Composable BoxScope.(ctaAvailable: Boolean, currentAdPartFlow: StateFlow<AdViewModel.AdPart?>, onButtonRendered: (Button) -> Unit, onCTA: () -> Unit) -> Unit)? = defaultCTAButton(),
    overrideVastContainerOnClick: OverrideVastContainerOnClick? = null,
    ProgressBar: (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress) -> Unit)? = defaultProgressBar(),
    VastIcon: (@Composable BoxScope.(resource: PreparedVastResource, onDisplayed: () -> Unit, onClick: () -> Unit) -> Unit)? = defaultVastIcon(),
    PlaybackControl: (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress, onPlayingChange: (Boolean) -> Unit, toggleMute: () -> Unit) -> Unit)? = null,
) {
    // Box draws its children in declaration order, so the ad part comes first and the replay, skip
    // or close, and CTA buttons are drawn over it; moving the Crossfade below them would hide the
    // buttons.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // When current AdUnit is set, display current ad part to be shown.
        val currentAdPart by adViewModel.currentAdPart.collectAsState()
        // Crossfade keys on currentAdPart and composes the outgoing and incoming parts together
        // while fading. adPart is the value each layer was created for, not always the latest one.
        Crossfade(currentAdPart) { adPart ->
            when (adPart) {
                is AdViewModel.AdPart.Companion -> Companion(
                    adPart.viewModel,
                    overrideVastContainerOnClick?.overrideCompanionOnClick,
                    Modifier.fillMaxSize()
                )
                is AdViewModel.AdPart.Linear -> Linear(
                    adPart.viewModel,
                    overrideVastContainerOnClick?.overrideLinearOnClick,
                    Modifier.fillMaxSize(),
                    MuteButton,
                    ProgressBar,
                    VastIcon,
                    PlaybackControl,
                    { adViewModel.onCTA() }
                )
                is AdViewModel.AdPart.DEC -> DEC(
                    adPart.viewModel,
                    overrideVastContainerOnClick?.overrideDECOnClick,
                    VastIcon,
                    Modifier.fillMaxSize()
                )
                // With no ad part, nothing is drawn here, but the background and the buttons below
                // are still rendered.
                null -> {}
            }
        }
        // Render replay button
        ReplayButton?.let {
            // Collected only when a replay button is supplied, so a null ReplayButton subscribes
            // to nothing.
            val canReplay by adViewModel.canReplay.collectAsState()
            // The lambda is a BoxScope extension, so the Box scope is passed as its receiver to
            // let the button use align.
            it(
                this,
                canReplay,
                adViewModel::onButtonRendered,
                adViewModel::onReplay
            )
        }
        // Render skip or close ad button
        VastGoNextButton(
            adViewModel,
            currentAdPart,
            AdSkipCountdownButton,
            AdCloseCountdownButton,
        )
        // Render cta button
        CTAButton?.let {
            // Collected only when a CTA button is supplied, like canReplay above.
            val ctaAvailable by adViewModel.ctaAvailable.collectAsState()
            // The flow itself is passed, not its current value, so the button can collect the ad
            // part on its own.
            it(
                this,
                ctaAvailable,
                adViewModel.currentAdPart,
                adViewModel::onButtonRendered,
                adViewModel::onCTA
            )
        }
    }
}

/**
 *  Default method to render ad in a Compose context (Android Views compatible)
 *
 *  @param backgroundColor Set the background color.
 *  @param ReplayButton Provides the UI of the replay button.
 *  @param MuteButton Provides the UI of the mute button.
 *  @param AdCloseCountdownButton Provides the UI of the close button.
 *  @param AdSkipCountdownButton Provides the UI of the skip counter.
 *  @param CTAButton Provides the UI of the cta button.
 *  @param overrideVastContainerOnClick Override the on click callback of the different ad elements: DEC, Companion, Linear.
 *  @param ProgressBar Provides the UI of the playback progress.
 *  @param VastIcon Provides the vast icon of the ad screen.
 *  @param PlaybackControl Provides the UI to show play and pause controls. By default there is no UI.
 */
public fun defaultVastRenderer(
    backgroundColor: Color = Color.Black,
    ReplayButton: @Composable () -> (@Composable BoxScope.(canReplay: Boolean, onButtonRendered: (Button) -> Unit, onReplay: () -> Unit) -> Unit)? = { defaultReplayButton() },
    MuteButton: @Composable () -> (@Composable BoxScope.(isPlaying: Boolean, mute: Boolean, onButtonReplaced: (Button, ButtonType) -> Unit, onMuteChange: (Boolean) -> Unit) -> Unit) = { defaultMuteButton() },
    AdCloseCountdownButton: @Composable () -> (@Composable BoxScope.(countDown: Int, podEnded: Boolean, canClose: Boolean, onClose: () -> Unit, onButtonRendered: (Button) -> Unit) -> Unit)? = { defaultAdCloseCountdownButton() },
    AdSkipCountdownButton: @Composable () -> (@Composable BoxScope.(countDown: Int, podEnded: Boolean, canSkip: Boolean, onSkip: () -> Unit, onButtonRendered: (Button) -> Unit) -> Unit)? = { defaultAdSkipCountdownButton() },
    CTAButton: @Composable () -> (@Composable BoxScope.(ctaAvailable: Boolean, currentAdPartFlow: StateFlow<AdViewModel.AdPart?>, onButtonRendered: (Button) -> Unit, onCTA: () -> Unit) -> Unit)? = { defaultCTAButton() },
    overrideVastContainerOnClick: OverrideVastContainerOnClick? = null,
    ProgressBar: @Composable () -> (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress) -> Unit)? = { defaultProgressBar() },
    VastIcon: @Composable () -> (@Composable BoxScope.(resource: PreparedVastResource, onDisplayed: () -> Unit, onClick: () -> Unit) -> Unit) = { defaultVastIcon() },
    PlaybackControl: @Composable () -> (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress, onPlayingChange: (Boolean) -> Unit, toggleMute: () -> Unit) -> Unit)? = { null },
): (Context, AdViewModel) -> View = { context, adViewModel ->
    ComposeView(context).apply {
        // The factory lambdas are @Composable and their defaults read MaterialTheme and resources,
        // so they can only be invoked inside setContent.
        setContent {
            // Each factory is called on every recomposition of this content. The PlaybackControl
            // default returns null, which leaves playback controls out.
            VastRenderer(
                adViewModel,
                backgroundColor = backgroundColor,
                ReplayButton = ReplayButton(),
                MuteButton = MuteButton(),
                AdCloseCountdownButton = AdCloseCountdownButton(),
                AdSkipCountdownButton = AdSkipCountdownButton(),
                CTAButton = CTAButton(),
                overrideVastContainerOnClick = overrideVastContainerOnClick,
                ProgressBar = ProgressBar(),
                VastIcon = VastIcon(),
                PlaybackControl = PlaybackControl()
            )
        }
    }
}

/**
 * Default replay button, only shown when a replay can occur.
 *
 * @param size Button size
 * @param iconSize Icon inner size
 * @param backgroundShape Background button shape
 * @param backgroundColor background color of the button
 * @param alignment Alignment of the button in the default container (box)
 * @param padding padding of the button in the default container (box)
 * @param color Replay icon color
 * @param icon Replay icon painter type
 * @param extraOnClick Additional callback on click
 */
@Composable
public fun defaultReplayButton(
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    iconSize: DpSize = size,
    backgroundShape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
    alignment: Alignment = Alignment.TopStart,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    icon: Painter = painterResource(R.drawable.ic_round_replay_24),
    extraOnClick: (() -> Unit)? = null,
): @Composable BoxScope.(
    canReplay: Boolean,
    onButtonRendered: (Button) -> Unit,
    onReplay: () -> Unit,
) -> Unit = { canReplay, onButtonRendered, onReplay ->
    AnimatedVisibility(
        visible = canReplay,
        modifier = Modifier
            .align(alignment)
            .displayCutoutPadding()
            .padding(padding)
    ) {
        // AnimatedVisibility keeps the content composed during the exit animation, so the content
        // still receives canReplay, which is already false by then.
        defaultReplayButtonContent(
            onButtonRendered,
            icon,
            onReplay,
            extraOnClick,
            canReplay,
            color,
            size,
            iconSize,
            backgroundShape,
            backgroundColor
        )
    }
}

/**
 * Default mute button, only shown when the video is playing
 *
 * @param size Button size
 * @param iconSize Icon inner size
 * @param backgroundShape Background button shape
 * @param backgroundColor background color of the button
 * @param alignment Alignment of the button in the default container (box)
 * @param padding padding of the button in the default container (box)
 * @param color Mute or Unmute icon color
 * @param muteIcon Mute icon painter type
 * @param unmuteIcon UnMute icon painter type
 * @param extraOnClick Additional callback on click
 */
@Composable
public fun defaultMuteButton(
    size: DpSize = DEFAULT_BUTTON_DP_SIZE,
    iconSize: DpSize = size,
    backgroundShape: Shape = DEFAULT_ICON_BUTTON_BACKGROUND_SHAPE,
    backgroundColor: Color = DEFAULT_ICON_BUTTON_BACKGROUND_COLOR,
    alignment: Alignment = Alignment.TopStart,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    muteIcon: Painter = painterResource(R.drawable.ic_round_volume_off_24),
    unmuteIcon: Painter = painterResource(R.drawable.ic_round_volume_up_24),
    extraOnClick: (() -> Unit)? = null,
): @Composable BoxScope.(
    isPlaying: Boolean,
    mute: Boolean,
    onButtonReplaced: (Button, ButtonType) -> Unit,
    onMuteChange: (Boolean) -> Unit,
) -> Unit = { isPlaying, mute, onButtonReplaced, onMuteChange ->
    var muteButtonLayout by remember { mutableStateOf(defaultButton(ButtonType.MUTE)) }
    AnimatedVisibility(
        visible = isPlaying,
        modifier = Modifier.align(alignment).displayCutoutPadding().padding(padding)
    ) {
        // The layout state is remembered outside AnimatedVisibility, so it survives the button
        // being hidden and shown again. The setter lambda lets the content replace it.
        defaultMuteButtonContent(
            mute,
            muteIcon,
            unmuteIcon,
            muteButtonLayout,
            { muteButtonLayout = it },
            onButtonReplaced,
            onMuteChange,
            extraOnClick,
            isPlaying,
            color,
            size,
            iconSize,
            backgroundShape,
            backgroundColor
        )
    }
}

/**
 * Default cta button, only shown when the video can show a CTA
 *
 * @param alignment Alignment of the button in the default container (box)
 * @param padding padding of the button in the default container (box)
 * @param color Text and icon color when available
 * @param text The text shown in the button
 * @param imageUri Instead of a text we can show an image uri
 * @param extraOnClick Additional callback on click
 */
@Composable
public fun defaultCTAButton(
    alignment: Alignment = Alignment.BottomEnd,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
    color: Color = MaterialTheme.colors.primary,
    text: String? = stringResource(R.string.com_moloco_sdk_xenoss_player_learn_more),
    imageUri: String? = null,
    extraOnClick: (() -> Unit)? = null,
): @Composable BoxScope.(
    ctaAvailable: Boolean,
    currentAdPartFlow: StateFlow<AdViewModel.AdPart?>,
    onButtonRendered: (Button) -> Unit,
    onCTA: () -> Unit,
) -> Unit = { ctaAvailable, currentAdPartFlow, onButtonRendered, onCTA ->
    val currentAdPart by currentAdPartFlow.collectAsState()
    AnimatedVisibility(
        visible = ctaAvailable,
        modifier = Modifier.align(alignment).displayCutoutPadding().padding(padding)
    ) {
        // currentAdPart is collected outside AnimatedVisibility, so the subscription holds while
        // the button is hidden.
        defaultCTAButtonContent(
            onButtonRendered,
            currentAdPart,
            imageUri,
            text,
            color,
            onCTA,
            extraOnClick
        )
    }
}

/**
 * Default progress bar, only shown while the video is playing.
 *
 * @param alignment Alignment of the progress bar in the default container (box)
 * @param padding padding of the progress bar in the default container (box)
 * @param color Progress color
 */
@Composable
public fun defaultProgressBar(
    alignment: Alignment = Alignment.BottomCenter,
    padding: PaddingValues = PaddingValues(0.dp),
    color: Color = MaterialTheme.colors.primary,
): @Composable BoxScope.(
    isPlaying: Boolean,
    progress: PlaybackProgress,
) -> Unit = { isPlaying, progress ->
    AnimatedVisibility(
        visible = isPlaying,
        modifier = Modifier.fillMaxWidth().align(alignment).padding(padding)
    ) {
        // The content stays composed while the exit animation runs, so isPlaying can already be
        // false here.
        defaultProgressBarContent(isPlaying, progress, color)
    }
}

/**
 * Keeps track of the on-screen position of a button and reports it through [onButtonRendered]
 * whenever it changes.
 *
 * @param modifier Modifier applied to the tracked content.
 * @param buttonType Type of the tracked button.
 * @param onButtonRendered Called with the button's new position.
 * @param content The button UI, which must use the given modifier.
 */
@Composable
public fun TrackableButton(
    modifier: Modifier = Modifier,
    buttonType: ButtonType,
    onButtonRendered: (Button) -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Starts from defaultButton(buttonType), so the first real layout that passes the zero check
    // and differs from this default is reported.
    var buttonLayout by remember { mutableStateOf(defaultButton(buttonType)) }
    // The content must apply the modifier it receives; otherwise onGloballyPositioned never runs
    // and no position is ever reported.
    content(
        buttonGlobalPositionModifier(modifier, buttonLayout) {
            // Saving the new position first makes the next layout pass compare against it rather
            // than against the initial default.
            buttonLayout = it
            onButtonRendered(it)
        }
    )
}

// Reports the button's position once it's laid out with a non-zero size and differs from the saved one.
internal fun buttonGlobalPositionModifier(
    modifier: Modifier,
    savedStateButton: Button,
    updateButtonState: (Button) -> Unit,
): Modifier = modifier.onGloballyPositioned {
    // onGloballyPositioned runs after layout passes that may move the button, not just the first
    // one, so this conversion can run many times.
    val button = ScreenUtils.toButton(it, savedStateButton.buttonType)
    // A layout that ScreenUtils.isNotZero rejects is not reported. A layout equal to the saved
    // button is not reported either, so a button that stays put is reported only once.
    if (ScreenUtils.isNotZero(button) && button != savedStateButton) {
        // Replacing the saved state recomposes TrackableButton, which rebuilds this modifier with
        // the new position as its baseline.
        updateButtonState(button)
    }
}
