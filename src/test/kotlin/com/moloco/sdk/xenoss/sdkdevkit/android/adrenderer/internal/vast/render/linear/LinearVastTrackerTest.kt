/*
 * Drives LinearVastTracker through a series of playback positions and checks, through a recording
 * VastTracker, which tracking URLs it sends and in what order. Each event's URL list holds just
 * that event's name, so the record reads as a sequence of events.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.LinearProgressTracking
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import org.junit.Assert.assertEquals
import org.junit.Test

class LinearVastTrackerTest {
    private val sent = mutableListOf<String>()
    private val vastTracker = object : VastTracker {
        override fun track(urls: List<String>, error: VastError?, contentPlayHead: Int?, assetUri: String?) {
            sent += urls
        }

        override fun trackClick(
            urls: List<String>, error: VastError?, contentPlayHead: Int?, assetUri: String?,
            renderedButtons: List<CustomUserEventBuilderService.UserInteraction.Button>,
            customUserEventBuilderService: CustomUserEventBuilderService,
            lastClickPosition: CustomUserEventBuilderService.UserInteraction.Position,
        ) {
            sent += urls
        }
    }

    @Test
    fun progressTrackersFireOnceInOrderOfTheirOffsets() {
        // Only the playback events and two progress entries have URLs: one entry at an absolute
        // 1500 ms and one at 10% of the duration. All other events are null.
        val tracker = LinearVastTracker(
            customUserEventBuilderService = object : CustomUserEventBuilderService {
                override suspend fun userAdInteractionExtAsQueryParameter(
                    timestamp: Long, userInteraction: CustomUserEventBuilderService.UserInteraction, url: String,
                ) = url
            },
            click = null, creativeView = listOf("view"), start = listOf("start"), firstQuartile = listOf("q1"),
            midpoint = listOf("mid"), thirdQuartile = listOf("q3"), complete = listOf("complete"), mute = null,
            unMute = null, pause = null, resume = null, rewind = null, skip = null, closeLinear = null,
            progress = listOf(LinearProgressTracking("at-1500ms", Offset.Time(1500)), LinearProgressTracking("at-10%", Offset.Percents(10))),
            vastTracker = vastTracker,
        )
        // At position 0, only creativeView and start fire.
        tracker.trackProgress(positionMillis = 0, durationMillis = 4000)
        assertEquals(listOf("view", "start"), sent)
        // At 2100 of 4000 ms, every point already passed fires in one call: 10% is 400 ms, the
        // first quartile is 1000 ms, the midpoint is 2000 ms, and there is the 1500 ms entry. The
        // expected list places the 1500 ms entry after the midpoint.
        tracker.trackProgress(positionMillis = 2100, durationMillis = 4000)
        assertEquals(listOf("view", "start", "at-10%", "q1", "mid", "at-1500ms"), sent)
        // Seeking back fires nothing again.
        tracker.trackProgress(positionMillis = 100, durationMillis = 4000)
        // At the end, the third quartile (3000 ms) and complete fire, and nothing from before is
        // sent twice, even after the seek back.
        tracker.trackProgress(positionMillis = 4000, durationMillis = 4000)
        assertEquals(listOf("view", "start", "at-10%", "q1", "mid", "at-1500ms", "q3", "complete"), sent)
    }
}
