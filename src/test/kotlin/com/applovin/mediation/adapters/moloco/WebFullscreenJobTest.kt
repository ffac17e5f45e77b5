/*
 * Shows two fullscreen web ads, an MRAID page and a plain HTML page, through the interstitial path
 * and acts as each page with WebPage. The show helper sets the markup, loads, shows and waits
 * until the ad's activity holds a WebView, then returns the listener and the page. The MRAID part
 * drives the bridge directly, while the HTML part relies on the container's own close button.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.moloco.sdk.example.FullscreenHost
import com.moloco.sdk.example.PrintingListener
import com.moloco.sdk.example.WebPage
import com.moloco.sdk.example.HostSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebFullscreenJobTest {

    @Test
    fun mraidAdClosesItselfAndPlainHtmlClosesWithTheButtonAfterItsCountdown() = HostSession.initialized().use { fixture ->
        val parameters = fixture.parameters("interstitial-unit")
        val host = FullscreenHost()
        fun show(markup: String): Pair<PrintingListener<MaxInterstitialAdapterListener>, WebPage> {
            fixture.bidWith(markup)
            val listener = PrintingListener(MaxInterstitialAdapterListener::class.java)
            fixture.adapter.loadInterstitialAd(parameters, fixture.activity, listener.listener)
            assertTrue(host.runUntil { listener.has("onInterstitialAdLoaded") })
            fixture.adapter.showInterstitialAd(parameters, fixture.activity, listener.listener)
            // The displayed callback alone is not enough, because the page can only be wrapped
            // once the activity's view tree contains a WebView.
            assertTrue(host.runUntil { listener.has("onInterstitialAdDisplayed") && WebPage.find(host.activity?.window?.decorView) != null })
            return listener to WebPage.find(host.activity!!.window.decorView)!!
        }

        // MRAID: the page waits for ready, opens its link, then closes itself.
        val (mraid, mraidPage) = show("mraid.html")
        assertTrue(mraidPage.isMraid)
        // The container's ready call is awaited before any command is sent through the bridge.
        assertTrue(host.runUntil { mraidPage.isMraidReady })
        mraidPage.mraid("open", """{"url":"https://advertiser.example/mraid-landing"}""")
        assertTrue(host.runUntil { mraid.has("onInterstitialAdClicked") })
        // openedLinks holds only this link, since the host is new and this open is its first.
        assertEquals(listOf("https://advertiser.example/mraid-landing"), host.openedLinks)
        // The container answers expand on an interstitial with notifyError, which shows up in the
        // last evaluated script.
        mraidPage.mraid("expand")
        // Time for the answer to be evaluated before it is read.
        host.runFor(100)
        assertTrue(org.robolectric.Shadows.shadowOf(mraidPage.webView).lastEvaluatedJavascript.contains("notifyError"))
        // The page closes itself, with no button tap.
        mraidPage.mraid("close")
        assertTrue(host.runUntil { mraid.has("onInterstitialAdHidden") })

        // Plain HTML: the close button shows only after its countdown, then closes the ad.
        val (html, htmlPage) = show("banner.html")
        assertFalse(htmlPage.isMraid)
        // At first the close button cannot be tapped, because its countdown is running.
        assertFalse(host.tapButton("Close"))
        assertTrue(host.runUntil { host.tapButton("Close") })
        assertTrue(host.runUntil { html.has("onInterstitialAdHidden") })
        // Closing does not count as a click.
        assertFalse(html.has("onInterstitialAdClicked"))
    }
}
