/*
 * Composes the video part with VastVideoPlayer filling the box. The player's playing state and
 * progress are kept in local state for the overlays and also forwarded to the view model. The
 * overlays are optional slots drawn in order above the player, so later ones sit on top. Each slot
 * receives only the callbacks it needs to change play or mute, or to report its button. Taps on
 * the video are read without being consumed, so overlay buttons still get them.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils.toPosition
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.touch.detectTapUnconsumed
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType

/**
 * The video part: the player, and over it the mute button, progress bar, privacy icon and playback
 * control. A tap on the video clicks through, unless [overrideLinearOnClick] takes it.
 */
@Composable
internal fun Linear(
    viewModel: LinearViewModel,
    overrideLinearOnClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    MuteButton: (@Composable BoxScope.(isPlaying: Boolean, mute: Boolean, onButtonReplaced: (Button, ButtonType) -> Unit, onMuteChange: (Boolean) -> Unit) -> Unit)?,
    ProgressBar: (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress) -> Unit)?,
    VastIcon: (@Composable BoxScope.(resource: PreparedVastResource, onDisplayed: () -> Unit, onClick: () -> Unit) -> Unit)?,
    PlaybackControl: (@Composable BoxScope.(isPlaying: Boolean, progress: PlaybackProgress, onPlayingChange: (Boolean) -> Unit, toggleMute: () -> Unit) -> Unit)?,
    onCTA: () -> Unit,
) {
    // Keyed on the view model, so display is reported once per view model and not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.onDisplayStarted() }

    val mute by viewModel.mute.collectAsState()
    val startFromMillis by viewModel.startFromMillis.collectAsState()
    val privacyIcon by viewModel.vastPrivacyIcon.collectAsState()
    // Playback is requested from the start; the PlaybackControl slot replaces the wrapper to pause
    // or resume.
    var play by remember { mutableStateOf(ValueWrapper(true)) }
    // Local copies of what the player reports, so the overlay slots redraw from them directly.
    var isPlaying by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<PlaybackProgress>(PlaybackProgress.NotAvailable) }

    Box(modifier) {
        // play is what is asked of the player and isPlaying is what it reports back; the overlays
        // get the latter. The pointerInput keys restart tap detection when the view model or the
        // override changes, so the handler never uses a stale one.
        VastVideoPlayer(
            uri = viewModel.videoUri,
            play = play,
            seekToMillis = startFromMillis,
            isMute = mute,
            isPlaying = {
                isPlaying = it
                viewModel.onIsPlaying(it)
            },
            onProgressChanged = {
                progress = it
                viewModel.onProgress(it)
            },
            onError = viewModel::onError,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(viewModel, overrideLinearOnClick) {
                    // The override wins over click-through; with neither, a tap does nothing.
                    detectTapUnconsumed { position ->
                        if (overrideLinearOnClick != null) {
                            overrideLinearOnClick()
                        } else if (viewModel.hasClickThrough) {
                            viewModel.onClickThrough(position.toPosition())
                        }
                    }
                },
        )
        // Both mute and unmute are marked unrendered before the new button is marked rendered with
        // the given type, so only the current one of the pair is listed.
        MuteButton?.invoke(this, isPlaying, mute, { button, type ->
            viewModel.onButtonUnRendered(ButtonType.MUTE)
            viewModel.onButtonUnRendered(ButtonType.UNMUTE)
            viewModel.onButtonRendered(button.copy(buttonType = type))
        }, viewModel::onMuteChange)
        ProgressBar?.invoke(this, isPlaying, progress)
        privacyIcon?.let { icon ->
            VastIcon?.invoke(this, icon, viewModel::onVastPrivacyIconDisplayed, viewModel::onVastPrivacyIconClick)
        }
        // Each play change wraps the value anew, and the mute toggle flips the collected value, so
        // true becomes false and the other way round.
        PlaybackControl?.invoke(this, isPlaying, progress, { play = ValueWrapper(it) }, { viewModel.onMuteChange(!mute) })
    }
}
