/*
 * Assembles a VAST ad renderer from swappable composable parts. The class stores an AdViewModel, a
 * background color, a click override and a set of factories, one for each overlay control. When
 * the class is invoked as a composable, it calls each factory and hands the resulting slot lambdas
 * to VastRenderer, all inside Theme.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.Theme
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType
import kotlinx.coroutines.flow.StateFlow

internal class DefaultVastRendererContent(
    private val adViewModel: AdViewModel,
    private val backgroundColor: Color,
    private val replayButton: (@Composable () -> (@Composable BoxScope.(enabled: Boolean, onClick: (Button) -> Unit, reset: () -> Unit) -> Unit)),
    private val muteButton: (@Composable () -> (@Composable (BoxScope.(enabled: Boolean, muted: Boolean, onClick: (Button, ButtonType) -> Unit, mute: (Boolean) -> Unit) -> Unit))),
    private val adCloseCountdownButton: (@Composable () -> (@Composable BoxScope.(durationInPercent: Int, isCloseButtonEnabled: Boolean, showIcon: Boolean, onClick: () -> Unit, onButtonViewed: (Button) -> Unit) -> Unit)),
    private val adSkipCountdownButton: (@Composable () -> (@Composable BoxScope.(durationInPercent: Int, isSkipButtonEnabled: Boolean, showIcon: Boolean, onClick: () -> Unit, onButtonViewed: (Button) -> Unit) -> Unit)),
    private val ctaButton: (@Composable () -> (@Composable BoxScope.(clickable: Boolean, currentAdPartialStateFlow: StateFlow<AdViewModel.AdPart>, onClick: (Button) -> Unit, onButtonViewed: () -> Unit) -> Unit)),
    private val overrideVastContainerOnClick: OverrideVastContainerOnClick,
    private val progressBar: (@Composable () -> (@Composable BoxScope.(displayProgressBar: Boolean, progress: PlaybackProgress) -> Unit)),
    private val vastIcon: (@Composable () -> (@Composable BoxScope.(preparedVastResource: PreparedVastResource, onIconView: () -> Unit, onIconClick: () -> Unit) -> Unit)),
    private val playbackControl: (@Composable () -> (@Composable BoxScope.(playing: Boolean, progress: PlaybackProgress, onPlayRequest: (Boolean) -> Unit, onSeekRequest: () -> Unit) -> Unit)),
) {

    // The operator lets an instance be used directly as composable content, for example content(),
    // inside a setContent block or another composable.
    @Composable
    operator fun invoke() {
        // The factories are called inside Theme's content lambda, so they and VastRenderer are
        // composed within the Theme call.
        Theme {
            // Every factory is called again whenever this scope recomposes. The slot lambdas
            // VastRenderer receives are therefore fresh on each pass.
            VastRenderer(
                adViewModel,
                backgroundColor = backgroundColor,
                replayButton = replayButton(),
                muteButton = muteButton(),
                adCloseCountdownButton = adCloseCountdownButton(),
                adSkipCountdownButton = adSkipCountdownButton(),
                ctaButton = ctaButton(),
                overrideVastContainerOnClick = overrideVastContainerOnClick,
                progressBar = progressBar(),
                vastIcon = vastIcon(),
                playbackControl = playbackControl(),
            )
        }
    }
}
