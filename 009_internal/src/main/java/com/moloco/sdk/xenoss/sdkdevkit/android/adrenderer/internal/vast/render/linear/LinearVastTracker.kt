/*
 * Sends VAST linear tracking URLs to VastTracker as playback events happen. The constructor merges
 * creativeView, start and custom time offsets into one list sorted by milliseconds, and merges the
 * quartile, complete and custom percent offsets into a second list sorted by percent.
 * trackProgress moves a cursor forward through each sorted list, so each progress URL is reported
 * once as playback advances. Click and closeLinear URLs are sent once and then cleared, while
 * mute, pause, skip and the other action lists are sent on every call. Button render and unrender
 * calls update ButtonTracker, and its rendered buttons are sent along with click reports.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.LinearProgressTracking
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.LinearTracking
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button.ButtonType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position

/**
 * A null list for an event means nothing is tracked for that event.
 */
internal class LinearVastTracker(
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private var click: List<String>?,
    creativeView: List<String>?,
    start: List<String>?,
    firstQuartile: List<String>?,
    midpoint: List<String>?,
    thirdQuartile: List<String>?,
    complete: List<String>?,
    private val mute: List<String>?,
    private val unMute: List<String>?,
    private val pause: List<String>?,
    private val resume: List<String>?,
    private val rewind: List<String>?,
    private val skip: List<String>?,
    private var closeLinear: List<String>?,
    progress: List<LinearProgressTracking>?,
    private val buttonTracker: ButtonTracker = ButtonTracker(),
    private val vastTracker: VastTracker = VastTracker()
) {

    /**
     * These cursors count how many entries of the matching sorted list have been reported. They
     * only ever increase, so seeking back never sends the same entry twice.
     */
    private var absoluteTrackerItemsHandled: Int = 0
    private var percentageTrackerItemsHandled: Int = 0

    private val absoluteTrackers: List<AbsoluteProgressTracker>
    private val percentageTrackers: List<PercentageProgressTracker>

    init {
        val absolute = mutableListOf<AbsoluteProgressTracker>()
        val percentage = mutableListOf<PercentageProgressTracker>()

        ////////////////////////////////////////
        // URLs mapped to 0 millis
        ////////////////////////////////////////
        creativeView?.let { absolute.addAll(it.map { uri -> AbsoluteProgressTracker(uri, 0) }) }
        // Both creativeView and start map to 0 millis, so they fire on the first trackProgress
        // call whose position is 0 or more.
        start?.let { absolute.addAll(it.map { uri -> AbsoluteProgressTracker(uri, 0) }) }

        firstQuartile?.let { percentage.addAll(it.map { uri -> PercentageProgressTracker(uri, 25) }) }
        midpoint?.let { percentage.addAll(it.map { uri -> PercentageProgressTracker(uri, 50) }) }
        thirdQuartile?.let { percentage.addAll(it.map { uri -> PercentageProgressTracker(uri, 75) }) }
        complete?.let { percentage.addAll(it.map { uri -> PercentageProgressTracker(uri, 100) }) }

        ////////////////////////////////////////
        // Custom progress events
        ////////////////////////////////////////
        progress?.forEach {
            // Time offsets join the millisecond list and percent offsets join the percentage list,
            // so custom events share the same cursor walk as the built-in events.
            when (val offset = it.offset) {
                is Offset.Time -> absolute.add(AbsoluteProgressTracker(it.url, offset.millis))
                is Offset.Percents -> percentage.add(PercentageProgressTracker(it.url, offset.percents))
            }
        }

        // Sorting is required because trackProgress uses takeWhile, which stops at the first entry
        // beyond the current progress; an unsorted list would hold back entries that are already
        // due. sortBy is stable, so entries with equal offsets keep their insertion order, for
        // example creativeView before start.
        if (absolute.size > 1) {
            absolute.sortBy { it.millis }
        }

        absoluteTrackers = absolute

        if (percentage.size > 1) {
            percentage.sortBy { it.percents }
        }

        percentageTrackers = percentage
    }

    fun trackClick(
        lastClickPosition: Position,
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        // The click URLs are reported only once, because clearing the list afterwards turns later
        // calls into no-ops.
        click?.let {
            vastTracker.trackClick(
                it,
                null,
                contentPlayHead,
                assetUri,
                buttonTracker.renderedButtons(),
                customUserEventBuilderService,
                lastClickPosition
            )
            click = null
        }
    }

    fun trackDismiss(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        // Dismissal is reported only once in the same way, by clearing closeLinear after its first
        // use.
        closeLinear?.let {
            vastTracker.track(it, null, contentPlayHead, assetUri)
            closeLinear = null
        }
    }

    fun trackMute(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        // Unlike click and dismiss, this and the other action events below are reported on every
        // call, with no check for repeats.
        mute?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    fun trackUnMute(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        unMute?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    fun trackPause(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        pause?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    fun trackResume(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        resume?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    fun trackRewind(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        rewind?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    fun trackSkip(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        skip?.let { vastTracker.track(it, null, contentPlayHead, assetUri) }
    }

    /**
     * Buttons recorded here are what renderedButtons supplies to the click report in trackClick.
     */
    fun trackButtonRender(button: Button) {
        buttonTracker.onButtonRendered(button)
    }

    fun trackButtonUnrender(buttonType: ButtonType) {
        buttonTracker.onButtonUnRendered(buttonType)
    }

    fun trackProgress(
        assetUri: String? = null,
        positionMillis: Int,
        durationMillis: Int,
    ) {
        // Example: position 15000 with duration 60000 gives 25.0, so firstQuartile entries (25)
        // are due. With a duration of 0 and a positive position, the double division gives
        // Infinity, so all percentage entries fire; 0/0 gives NaN, every comparison is false, and
        // none fire.
        val percentageProgress = positionMillis.toDouble() / durationMillis * 100
        // The walk starts at the cursor and takes entries until one exceeds the progress. Example:
        // percents [25, 50, 75, 100] with cursor 1 and progress 60 select [50], and the cursor
        // moves to 2.
        val percentageTrackersToHandle = percentageTrackers
            .subList(percentageTrackerItemsHandled, percentageTrackers.size)
            .takeWhile { it.percents <= percentageProgress }

        // The current position is passed as the content playhead, even though these entries were
        // chosen by percent.
        vastTracker.track(
            percentageTrackersToHandle.map { it.url },
            null,
            positionMillis,
            assetUri
        )
        percentageTrackerItemsHandled += percentageTrackersToHandle.size

        // This is the same cursor walk over millisecond offsets, compared directly with
        // positionMillis.
        val absoluteTrackersToHandle = absoluteTrackers
            .subList(absoluteTrackerItemsHandled, absoluteTrackers.size)
            .takeWhile { it.millis <= positionMillis }

        vastTracker.track(
            absoluteTrackersToHandle.map { it.url },
            null,
            positionMillis,
            assetUri
        )
        absoluteTrackerItemsHandled += absoluteTrackersToHandle.size
    }

    companion object {
        /**
         * Copies each LinearTracking list to the matching constructor parameter and uses a new
         * default ButtonTracker and VastTracker.
         */
        fun from(
            linearTracking: LinearTracking,
            customUserEventBuilderService: CustomUserEventBuilderService
        ): LinearVastTracker {
            return LinearVastTracker(
                customUserEventBuilderService = customUserEventBuilderService,
                click = linearTracking.click,
                creativeView = linearTracking.creativeView,
                start = linearTracking.start,
                firstQuartile = linearTracking.firstQuartile,
                midpoint = linearTracking.midpoint,
                thirdQuartile = linearTracking.thirdQuartile,
                complete = linearTracking.complete,
                mute = linearTracking.mute,
                unMute = linearTracking.unMute,
                pause = linearTracking.pause,
                resume = linearTracking.resume,
                rewind = linearTracking.rewind,
                skip = linearTracking.skip,
                closeLinear = linearTracking.closeLinear,
                progress = linearTracking.progress
            )
        }
    }
}
