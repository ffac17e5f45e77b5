/*
 * Shows two rewarded ads from the same wrapper VAST markup through one FullscreenHost. The first
 * is left with back while the video plays, and the second is played to the end and closed.
 * PrintingListener's call list records the order of the adapter's callbacks, and the last
 * assertion checks that order whole.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.moloco.sdk.example.FullscreenHost
import com.moloco.sdk.example.PrintingListener
import com.moloco.sdk.example.HostSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedJobTest {

    @Test
    fun rewardComesWhenTheVideoCompletedAndNotWhenTheAdIsLeftBefore() = HostSession.initialized().use { fixture ->
        val parameters = fixture.parameters("rewarded-unit")
        val host = FullscreenHost()
        fixture.bidWith("vast-wrapper.xml")

        // Left with back while the video plays: hidden, no reward.
        val left = PrintingListener(MaxRewardedAdapterListener::class.java)
        fixture.adapter.loadRewardedAd(parameters, fixture.activity, left.listener)
        assertTrue(host.runUntil { left.has("onRewardedAdLoaded") })
        fixture.adapter.showRewardedAd(parameters, fixture.activity, left.listener)
        assertTrue(host.runUntil { left.has("onRewardedAdDisplayed") })
        @Suppress("DEPRECATION")
        host.activity!!.onBackPressed()
        assertTrue(host.runUntil { left.has("onRewardedAdHidden") })
        // Leaving before completion gives no reward.
        assertFalse(left.has("onUserRewarded"))
        assertFalse("a rewarded video cannot be skipped", host.tapButton("Skip"))

        // Watched to the end (through the wrapper), then closed: rewarded before hidden.
        val watched = PrintingListener(MaxRewardedAdapterListener::class.java)
        fixture.adapter.loadRewardedAd(parameters, fixture.activity, watched.listener)
        assertTrue(host.runUntil { watched.has("onRewardedAdLoaded") })
        fixture.adapter.showRewardedAd(parameters, fixture.activity, watched.listener)
        // Waiting for the wrapper's completion tracking request ensures the video has played to
        // its end before Close is looked for.
        assertTrue(host.runUntil { fixture.requested("/track/wrapperComplete").isNotEmpty() })
        // tapButton stays false until a Close button can be tapped.
        assertTrue(host.runUntil { host.tapButton("Close") })
        assertTrue(host.runUntil { watched.has("onRewardedAdHidden") })
        // The whole list shows the reward arrived once, after display and before hidden.
        assertEquals(listOf("onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdHidden"), watched.calls)
    }
}
