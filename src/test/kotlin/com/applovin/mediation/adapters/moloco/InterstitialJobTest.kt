/*
 * Runs an interstitial through the adapter with VAST markup. A bad document comes first, to see
 * the load fail. A good one is then loaded, shown, tapped, played to completion and closed.
 * FullscreenHost runs the looper and records taps and opened links, while the fixture records each
 * tracking request, so the assertions read what the SDK sent rather than its internals.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.moloco.sdk.UserIntent.UserAdInteractionExt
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
class InterstitialJobTest {

    @Test
    fun vastInterstitialLoadsShowsTracksTakesAClickAndCloses() = HostSession.initialized().use { fixture ->
        val parameters = fixture.parameters("interstitial-unit")
        val host = FullscreenHost()

        // An invalid VAST fails the load.
        fixture.bidWith("vast-invalid.xml")
        val failing = PrintingListener(MaxInterstitialAdapterListener::class.java)
        fixture.adapter.loadInterstitialAd(parameters, fixture.activity, failing.listener)
        assertTrue(host.runUntil { failing.has("onInterstitialAdLoadFailed") })
        // Unusable VAST maps to NO_FILL rather than to a configuration error.
        assertEquals(MaxAdapterError.NO_FILL.errorCode, (failing.arguments["onInterstitialAdLoadFailed"]!![0] as MaxAdapterError).errorCode)

        fixture.bidWith("vast-inline.xml")
        val listener = PrintingListener(MaxInterstitialAdapterListener::class.java)
        fixture.adapter.loadInterstitialAd(parameters, fixture.activity, listener.listener)
        assertTrue(host.runUntil { listener.has("onInterstitialAdLoaded") })
        fixture.adapter.showInterstitialAd(parameters, fixture.activity, listener.listener)
        // Waiting for the start tracker as well ensures the video is playing before the tap.
        assertTrue(host.runUntil { listener.has("onInterstitialAdDisplayed") && fixture.requested("/track/start").isNotEmpty() })

        // The reported click x is checked below against 160, within 1.
        host.tap(160f, 200f)
        assertTrue(host.runUntil { listener.has("onInterstitialAdClicked") && fixture.requested("/track/click").isNotEmpty() })
        assertEquals(listOf("https://advertiser.example/landing"), host.openedLinks)
        // requested decodes the click tracker's interaction parameter into interaction.
        val click = fixture.requested("/track/click").single().interaction!!
        assertEquals(UserAdInteractionExt.EventType.CLICK, click.eventType)
        assertEquals(160f, click.clickPosition.x, 1f)

        // Completion comes from letting the video play, with no further input.
        assertTrue(host.runUntil { fixture.requested("/track/complete").isNotEmpty() })
        // Each tracker fires exactly once across start, click and completion; the first argument
        // to assertEquals names the one that fails.
        listOf("impression", "creativeView", "firstQuartile", "midpoint", "thirdQuartile", "burl", "sdk-events/show").forEach {
            assertEquals(it, 1, fixture.requested(it).size)
        }
        // The bid's price fills the billing URL's price parameter.
        assertEquals("1.5", fixture.requested("/burl").single().query["price"])
        // Completing the video does not close the ad, because an end card follows.
        assertFalse(listener.has("onInterstitialAdHidden"))

        // The end card's close button closes the ad once its countdown is over.
        assertTrue(host.runUntil { host.tapButton("Close") })
        assertTrue(host.runUntil { listener.has("onInterstitialAdHidden") })
    }
}
