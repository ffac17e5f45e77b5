/*
 * Runs a VAST ad as a sequence of parts from a playlist whose first entry must be the video. show
 * starts the first part, and each part's controller event flow is collected only while that part
 * is current. Those events become ad-level events, tracking calls and moves to the next part. The
 * state flows for the current part, the go-next button, replay and call to action are rewritten on
 * every move, so a view can render from them alone. The go-next button waits on a delay state that
 * ends when onGoNextActionDelayPassed is called, and onGoNextAction acts only once it is
 * Available. Moving past the last part dismisses the ad, replay returns to the video, and destroy
 * releases every part, not only the shown one.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.NO_POSITION
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Builds the controller of a VAST ad's parts (see [Ad.toPlaylist] for the parameters).
 */
@Suppress("LongParameterList")
internal fun AdController(
    ad: Ad,
    externalLinkHandler: ExternalLinkHandler,
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    mute: Boolean,
    overrideLinearGoNextActionEnabled: Boolean?,
    overrideLinearGoNextActionEnabledDelaySeconds: Int,
    companionGoNextActionDelaySeconds: Int,
    decGoNextActionDelaySeconds: Int,
    autoStoreOnSkip: Boolean,
    autoStoreOnComplete: Boolean,
): AdController = AdControllerImpl(
    ad,
    ad.toPlaylist(
        externalLinkHandler, activity, customUserEventBuilderService, mute, overrideLinearGoNextActionEnabled,
        overrideLinearGoNextActionEnabledDelaySeconds, companionGoNextActionDelaySeconds, decGoNextActionDelaySeconds,
        autoStoreOnSkip, autoStoreOnComplete,
    ),
)

/**
 * Plays the parts of a VAST ad in order (video, companion, end card): the video goes on to the next
 * part when it completes or is skipped, the others after their delay, on the go-next button; going
 * on from the last part dismisses the ad. Tracks impression (once the video shows), errors and
 * close.
 */
internal class AdControllerImpl(
    ad: Ad,
    private val playlist: List<PlaylistItem>,
    private val adVastTracker: AdVastTracker = AdVastTracker(ad.impressionTracking, null, ad.errorTracking),
) : AdController {
    // All part event collection runs in this main scope, so the handlers here run on the main
    // thread and all stop together when destroy cancels it.
    private val scope = MainScope()
    // With no subscriber, emitted events are dropped. With one, up to 16 can wait while the
    // collector catches up; after that tryEmit returns false and the event is lost.
    private val _event = MutableSharedFlow<AdControllerEvent>(extraBufferCapacity = 16)
    override val event: Flow<AdControllerEvent> = _event

    // Null until show is first called.
    private val _currentAdPart = MutableStateFlow<AdViewModel.AdPart?>(null)
    override val currentAdPart: StateFlow<AdViewModel.AdPart?> = _currentAdPart

    // Video parts keep this NotAvailable, since the video is left through its own Complete, Skip
    // or Error events.
    private val _goNextAction = MutableStateFlow<AdViewModel.GoNextAction>(AdViewModel.GoNextAction.NotAvailable)
    override val goNextAction: StateFlow<AdViewModel.GoNextAction> = _goNextAction

    private val _canReplay = MutableStateFlow(false)
    override val canReplay: StateFlow<Boolean> = _canReplay

    private val _ctaAvailable = MutableStateFlow(false)
    override val ctaAvailable: StateFlow<Boolean> = _ctaAvailable

    // -1 means nothing has been shown yet; show checks it so that calling it again does not
    // restart the ad.
    private var index = -1
    // Set when the video completes and cleared on replay; it decides whether a later Skip event is
    // reported as a skip.
    private var linearComplete = false
    // Collection of the current part's events, replaced on every move so that events from a part
    // left behind are no longer handled.
    private var partEvents: Job? = null
    // Throws at construction unless the playlist is non-empty and starts with a video part. It is
    // kept so that replay and button callbacks reach the video whatever part is shown.
    private val linear = (playlist.first() as PlaylistItem.Linear).linear

    override fun show() {
        if (index < 0) goTo(0)
    }

    // The old collection is cancelled before the index changes, and the flags are set before
    // currentAdPart, so when the part changes the other flows already hold that part's values.
    private fun goTo(newIndex: Int) {
        partEvents?.cancel()
        index = newIndex
        // For example, with video, companion and end card, lastIndex is 2, so only the end card is
        // built with isLast true.
        val isLast = newIndex == playlist.lastIndex
        when (val item = playlist[newIndex]) {
            is PlaylistItem.Linear -> {
                _goNextAction.value = AdViewModel.GoNextAction.NotAvailable
                _canReplay.value = false
                _ctaAvailable.value = item.linear.hasClickThrough
                _currentAdPart.value = AdViewModel.AdPart.Linear(item.linear, isLast)
                partEvents = item.linear.event.onEach(::onLinearEvent).launchIn(scope)
            }
            is PlaylistItem.Companion -> {
                // The companion and end card can be left only through the go-next button after
                // their delay, and replay is offered from them.
                startGoNextCountdown(item.companion.goNextActionDelaySeconds)
                _canReplay.value = true
                _ctaAvailable.value = item.companion.hasClickThrough
                _currentAdPart.value = AdViewModel.AdPart.Companion(item.companion, isLast)
                partEvents = item.companion.event.onEach {
                    when (it) {
                        CompanionControllerEvent.DisplayStarted -> _event.tryEmit(AdControllerEvent.CompanionDisplayStarted)
                        CompanionControllerEvent.ClickThrough -> _event.tryEmit(AdControllerEvent.ClickThrough)
                        // A companion error is only tracked; the companion stays shown and the ad
                        // does not move on.
                        CompanionControllerEvent.Error -> adVastTracker.trackError(VastError.CompanionUnableToDisplay)
                    }
                }.launchIn(scope)
            }
            is PlaylistItem.DEC -> {
                startGoNextCountdown(item.dec.goNextActionDelaySeconds)
                _canReplay.value = true
                // The end card never enables the CTA, even when it has a click-through URL.
                _ctaAvailable.value = false
                _currentAdPart.value = AdViewModel.AdPart.DEC(item.dec, isLast)
                partEvents = item.dec.event.onEach {
                    when (it) {
                        DECControllerEvent.DisplayStarted -> _event.tryEmit(AdControllerEvent.DECDisplayStarted)
                        DECControllerEvent.ClickThrough -> _event.tryEmit(AdControllerEvent.ClickThrough)
                    }
                }.launchIn(scope)
            }
        }
    }

    // No timer is kept here: a positive delay waits for onGoNextActionDelayPassed. For example, 5
    // gives RequiresDelay(5), while 0 or a negative value makes the button usable at once.
    private fun startGoNextCountdown(seconds: Int) {
        _goNextAction.value = if (seconds > 0) AdViewModel.GoNextAction.RequiresDelay(seconds) else AdViewModel.GoNextAction.Available
    }

    private fun onLinearEvent(event: LinearControllerEvent) {
        when (event) {
            LinearControllerEvent.DisplayStarted -> {
                // The impression is tied only to the video being shown, never to the companion or
                // end card.
                adVastTracker.trackImpression()
                _event.tryEmit(AdControllerEvent.LinearDisplayStarted)
            }
            LinearControllerEvent.ClickThrough -> _event.tryEmit(AdControllerEvent.ClickThrough)
            LinearControllerEvent.Error -> {
                adVastTracker.trackError(VastError.LinearUnableToPlay)
                _event.tryEmit(AdControllerEvent.Error)
                // A failed video moves on to the next part, or dismisses the ad when the video is
                // the only part.
                goNext()
            }
            LinearControllerEvent.Complete -> {
                linearComplete = true
                _canReplay.value = true
                _event.tryEmit(AdControllerEvent.Complete)
                // When the video is the last part, it stays on screen after completing with replay
                // enabled, and the next Skip event then dismisses the ad.
                if (index < playlist.lastIndex) goNext()
            }
            LinearControllerEvent.Skip -> {
                // After completion the video's go-next button is its close button.
                if (!linearComplete) _event.tryEmit(AdControllerEvent.Skip)
                goNext()
            }
        }
    }

    // Moves one part forward, or dismisses when already on the last. For example, with three
    // parts, goNext at index 2 tracks close and emits Dismiss.
    private fun goNext() {
        if (index < playlist.lastIndex) {
            goTo(index + 1)
        } else {
            dismiss()
        }
    }

    // Neither cancels collection nor destroys parts; destroy must still be called.
    private fun dismiss() {
        adVastTracker.trackClose()
        _event.tryEmit(AdControllerEvent.Dismiss)
    }

    // Completion is reset first so a skip during the replayed video is reported again. Then the
    // video restarts, and goTo(0) re-subscribes to its events and hides the go-next button.
    override fun onReplay() {
        linearComplete = false
        linear.replay()
        goTo(0)
    }

    // Ignored unless a delay is pending, so it cannot enable the button on a video part, where it
    // stays NotAvailable.
    override fun onGoNextActionDelayPassed() {
        if (_goNextAction.value is AdViewModel.GoNextAction.RequiresDelay) {
            _goNextAction.value = AdViewModel.GoNextAction.Available
        }
    }

    override fun onGoNextAction() {
        // Presses before the delay has passed, or on the video, do nothing.
        if (_goNextAction.value is AdViewModel.GoNextAction.Available) goNext()
    }

    // Sends the CTA to whichever part is current, with NO_POSITION as the position. Before show
    // there is no part, and nothing happens.
    override fun onCTA() {
        when (val part = _currentAdPart.value) {
            is AdViewModel.AdPart.Linear -> part.viewModel.onClickThrough(NO_POSITION)
            is AdViewModel.AdPart.Companion -> part.viewModel.onClickThrough(NO_POSITION)
            is AdViewModel.AdPart.DEC -> part.viewModel.onClickThrough(NO_POSITION)
            null -> {}
        }
    }

    // Buttons are always reported to the video controller, whatever part is shown.
    override fun onButtonRendered(button: Button) = linear.onButtonRendered(button)

    override fun onButtonUnRendered(buttonType: Button.ButtonType) = linear.onButtonUnRendered(buttonType)

    // The scope is cancelled first, so no part event is handled while the parts are being
    // destroyed.
    override fun destroy() {
        scope.cancel()
        playlist.forEach {
            when (it) {
                is PlaylistItem.Linear -> it.linear.destroy()
                is PlaylistItem.Companion -> it.companion.destroy()
                is PlaylistItem.DEC -> it.dec.destroy()
            }
        }
    }
}
