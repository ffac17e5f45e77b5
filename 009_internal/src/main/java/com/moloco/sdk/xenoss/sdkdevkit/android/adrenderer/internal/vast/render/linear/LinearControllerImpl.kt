/*
 * Keeps the playback state of one VAST linear ad and turns player callbacks for progress, play
 * state, mute, skip, click and error into tracking calls, events and skip-countdown updates.
 * Position and duration come from the latest progress report, and every tracker call uses them as
 * the content play head. The privacy icon runs on a main-thread coroutine scope that this class
 * owns, so destroy must be called to cancel that scope. Replay clears completion, resets the
 * countdown and asks the view to restart from zero through startFromMillis.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import androidx.compose.ui.geometry.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlin.ranges.coerceAtLeast
import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Linear
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Screen position used for click-throughs that the controller opens by itself on skip or
 * completion, where no tap position exists.
 */
val NO_POSITION: Position = with(ScreenUtils) { Offset.Zero.toPosition() }

private fun LongRange.remainingSeconds(): Int {
    // Whole seconds from first to last, truncated and never negative. For example, 2000..5000
    // gives 3, and 6000..5000 gives 0 once playback has passed the skip point.
    return ((last - first) / 1000).coerceAtLeast(0).toInt()
}

// The range is in percents of the total duration.
private fun IntRange.remainingSeconds(durationMillis: Int): Int {
    // For example, 20..70 with a duration of 10000 ms gives 50 * 10000 / 100.0 / 1000 = 5.
    val remainingPercents = (last - first).coerceAtLeast(0)
    return ((remainingPercents * durationMillis) / 100.0 / 1000).toInt()
}

/**
 * The video part of a VAST ad: plays [model], tracks its events, and tells when it can be skipped
 * (canSkipAfterSeconds: null no skip, N seconds left, 0 now; 0 again once complete, to close).
 *
 * @param overrideLinearGoNextActionEnabled null: skippable when the VAST gives a skip offset;
 * true: after [overrideLinearGoNextActionEnabledDelaySeconds]; false: never before the end.
 */
internal class LinearControllerImpl(
    private val model: Linear,
    private val roundCornersInPixels: Int,
    mute: Boolean,
    private val overrideLinearGoNextActionEnabled: Boolean?,
    private val overrideLinearGoNextActionEnabledDelaySeconds: Int,
    private val autoStoreOnSkip: Boolean,
    private val autoStoreOnComplete: Boolean,
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val tracker: LinearVastTracker = LinearVastTracker.from(model.tracking, customUserEventBuilderService),
) : LinearController {
    /**
     * This scope is handed to the privacy icon and cancelled in destroy.
     */
    private val scope = MainScope()

    /**
     * When the model has no icon, every icon field is passed as null. The tracking lambdas read
     * positionMillis when they are called, not when they are built.
     */
    private val privacyIcon: VastPrivacyIcon = model.icon.let { icon ->
        val iconTracker = IconVastTracker(icon?.clickTracking, icon?.viewTracking)
        VastPrivacyIcon(
            icon?.resource, icon?.widthPx, icon?.heightPx, icon?.clickThroughUrl, scope, activity,
            customUserEventBuilderService, externalLinkHandler,
            { iconTracker.trackClick(positionMillis, model.networkMediaResource) },
            { iconTracker.trackView(positionMillis, model.networkMediaResource) },
        )
    }

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag. When the 16
     * slots are full, tryEmit fails and that event is lost.
     */
    private val _event = MutableSharedFlow<LinearControllerEvent>(extraBufferCapacity = 16)
    override val event: Flow<LinearControllerEvent> = _event

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying

    override var positionMillis: Int = 0
        private set
    /**
     * Starts from the model's duration, or 0 if that is unknown, until the first progress report
     * replaces it.
     */
    private var durationMillis: Int = model.durationMillis?.toInt() ?: 0
    /**
     * Set on Finished and cleared only by replay. hasStarted becomes true the first time playback
     * plays and is never cleared.
     */
    private var isComplete = false
    private var hasStarted = false

    override val videoUri: String = model.localMediaResource

    private val _startFromMillis = MutableStateFlow(ValueWrapper(0L))
    override val startFromMillis: StateFlow<ValueWrapper<Long>> = _startFromMillis

    private val _mute = MutableStateFlow(mute)
    override val mute: StateFlow<Boolean> = _mute

    /** When, in milliseconds of the video, skipping becomes possible; null never before the end. */
    private val skipAfterMillis: Long? = when (overrideLinearGoNextActionEnabled) {
        // For example, a delay of 5 seconds skips at 5000 ms.
        true -> overrideLinearGoNextActionEnabledDelaySeconds * 1000L
        false -> null
        // May itself be null, which means the ad has no skip.
        null -> model.skipOffsetMillis
    }

    /**
     * The initial countdown is measured from position 0, so a skip point of 5000 ms starts the
     * countdown at 5.
     */
    private val _canSkipAfterSeconds = MutableStateFlow(skipAfterMillis?.let { (0L..it).remainingSeconds() })
    override val canSkipAfterSeconds: StateFlow<Int?> = _canSkipAfterSeconds

    override val hasClickThrough: Boolean = model.clickThroughUrl != null

    override val vastPrivacyIcon: StateFlow<PreparedVastResource?> = privacyIcon.vastPrivacyIcon

    override fun onVastPrivacyIconClick() = privacyIcon.onVastPrivacyIconClick()

    override fun onVastPrivacyIconDisplayed() = privacyIcon.onVastPrivacyIconDisplayed()

    override fun onMuteChange(mute: Boolean) {
        // Repeated values are ignored so that mute and unmute are tracked only on a real change.
        if (_mute.value == mute) return
        _mute.value = mute
        if (mute) tracker.trackMute(positionMillis, model.networkMediaResource) else tracker.trackUnMute(positionMillis, model.networkMediaResource)
    }

    override fun onSkip() {
        // After completion, closing counts only as a dismiss. Skip tracking and the automatic
        // store open happen only before the end.
        if (!isComplete) {
            tracker.trackSkip(positionMillis, model.networkMediaResource)
            if (autoStoreOnSkip) openClickThrough(NO_POSITION)
        }
        tracker.trackDismiss(positionMillis, model.networkMediaResource)
        _event.tryEmit(LinearControllerEvent.Skip)
    }

    override fun onIsPlaying(isPlaying: Boolean) {
        if (_isPlaying.value == isPlaying) return
        _isPlaying.value = isPlaying
        // The first switch to playing only marks the start. Pause and resume are not tracked
        // before that point or after completion.
        if (!hasStarted || isComplete) {
            hasStarted = hasStarted || isPlaying
            return
        }
        if (isPlaying) tracker.trackResume(positionMillis, model.networkMediaResource) else tracker.trackPause(positionMillis, model.networkMediaResource)
    }

    override fun onProgress(progress: PlaybackProgress) {
        when (progress) {
            is PlaybackProgress.Position -> {
                positionMillis = progress.currentPositionMillis.toInt()
                durationMillis = progress.totalDurationMillis.toInt()
                tracker.trackProgress(model.networkMediaResource, positionMillis, durationMillis)
                // Once the ad is complete, the countdown stays at 0 so closing remains possible
                // even if progress keeps arriving.
                if (!isComplete) {
                    // For example, a position of 2000 ms with a skip point of 5000 ms gives 3, and
                    // 6000 ms gives 0.
                    _canSkipAfterSeconds.value = skipAfterMillis?.let { (progress.currentPositionMillis..it).remainingSeconds() }
                }
            }
            // Finished is handled once per play, and repeats are ignored until replay.
            PlaybackProgress.Finished -> if (!isComplete) {
                isComplete = true
                // The position snaps to the duration so the final progress is reported as 100%.
                positionMillis = durationMillis
                tracker.trackProgress(model.networkMediaResource, durationMillis, durationMillis)
                _canSkipAfterSeconds.value = 0
                _event.tryEmit(LinearControllerEvent.Complete)
                if (autoStoreOnComplete) openClickThrough(NO_POSITION)
            }
            PlaybackProgress.NotAvailable -> {}
        }
    }

    override fun onError(message: String?) {
        _event.tryEmit(LinearControllerEvent.Error)
    }

    override fun onDisplayStarted() {
        _event.tryEmit(LinearControllerEvent.DisplayStarted)
    }

    override fun onClickThrough(position: Position) = openClickThrough(position)

    private fun openClickThrough(position: Position) {
        // Without a click-through URL, nothing is tracked, opened or emitted.
        val url = model.clickThroughUrl ?: return
        tracker.trackClick(position, positionMillis, model.networkMediaResource)
        externalLinkHandler(url)
        _event.tryEmit(LinearControllerEvent.ClickThrough)
    }

    override fun replay() {
        // hasStarted is kept, so pause and resume tracking continues during the replay.
        isComplete = false
        positionMillis = 0
        _canSkipAfterSeconds.value = skipAfterMillis?.let { (0L..it).remainingSeconds() }
        // Reports the rewind at 0 because the position was reset just above.
        tracker.trackRewind(positionMillis, model.networkMediaResource)
        _startFromMillis.value = ValueWrapper(0L)
    }

    override fun onButtonRendered(button: Button) = tracker.trackButtonRender(button)

    override fun onButtonUnRendered(buttonType: Button.ButtonType) = tracker.trackButtonUnrender(buttonType)

    override fun destroy() {
        // Destroys the icon first, then cancels the scope it shares with the controller.
        privacyIcon.destroy()
        scope.cancel()
    }
}
