/*
 * Drives the adapter's banner path end to end under Robolectric. Each load goes through a
 * PrintingListener and the host's looper until a loaded or failed callback arrives. place then
 * puts the returned view into the activity's container at a size in dp, and the test checks
 * display, click, hide and destroy in that order. One HostSession and one FullscreenHost serve
 * every section, so opened links and recorded requests accumulate, and bidWith chooses the markup
 * the next load receives.
 */
package com.applovin.mediation.adapters.moloco

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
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
class BannerJobTest {

    @Test
    fun bannersLoadDisplayOnceVisibleTakeClicksAndHide() = HostSession.initialized().use { fixture ->
        val host = FullscreenHost()
        // The assertion only requires that some result arrived; callers read arguments to tell
        // success from failure.
        fun load(format: MaxAdFormat, placement: String): PrintingListener<MaxAdViewAdapterListener> =
            PrintingListener(MaxAdViewAdapterListener::class.java).also {
                fixture.adapter.loadAdViewAd(fixture.parameters(placement), format, fixture.activity, it.listener)
                assertTrue(host.runUntil { it.has("onAdViewAdLoaded") || it.has("onAdViewAdLoadFailed") })
            }
        fun place(listener: PrintingListener<*>, widthDp: Int, heightDp: Int, visibility: Int = View.VISIBLE): View {
            // The first argument of the loaded callback is the ad view; !! fails fast when the
            // load failed instead.
            val view = listener.arguments["onAdViewAdLoaded"]!![0] as View
            // dp to px: at density 2, 320x50 dp becomes 640x100 px, with toInt truncating.
            val density = fixture.activity.resources.displayMetrics.density
            // Visibility is set before the view joins the window, so an invisible placement never
            // passes through a visible state.
            view.visibility = visibility
            fixture.activity.container.addView(view, FrameLayout.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt()))
            return view
        }

        // MREC and an ad unit the init response does not list are invalid configurations.
        fixture.bidWith("banner.html")
        // Both loads use the same banner markup, so the failures come from the format and the ad
        // unit, not from the bid.
        listOf(load(MaxAdFormat.MREC, "banner-unit"), load(MaxAdFormat.BANNER, "not-listed")).forEach {
            val error = it.arguments["onAdViewAdLoadFailed"]!![0] as MaxAdapterError
            assertEquals(MaxAdapterError.INVALID_CONFIGURATION.errorCode, error.errorCode)
        }

        // HTML: displayed only once visible; the page's link is a click that opens the landing page.
        val html = load(MaxAdFormat.BANNER, "banner-unit")
        val htmlView = place(html, 320, 50, View.INVISIBLE)
        // A full second of looper time while hidden shows that display waits for visibility rather
        // than for a timer.
        host.runFor(1_000)
        assertFalse(html.has("onAdViewAdDisplayed"))
        htmlView.visibility = View.VISIBLE
        assertTrue(host.runUntil { html.has("onAdViewAdDisplayed") })
        WebPage.find(htmlView)!!.followLink("https://advertiser.example/html-landing")
        assertTrue(host.runUntil { html.has("onAdViewAdClicked") && host.openedLinks.isNotEmpty() })
        // The opened link keeps the page's URL with the interaction parameter appended; single
        // also proves that only one link was opened so far.
        assertTrue(host.openedLinks.single().startsWith("https://advertiser.example/html-landing?user_ad_interaction_ext="))
        fixture.activity.container.removeView(htmlView)
        // Removing the view from the container leads to the hidden callback.
        assertTrue(host.runUntil { html.has("onAdViewAdHidden") })

        // VAST on a tablet banner (LEADER): a tap on the video clicks through.
        fixture.bidWith("vast-inline.xml")
        val vast = load(MaxAdFormat.LEADER, "banner-unit")
        val vastView = place(vast, 728, 90)
        assertTrue(host.runUntil { vast.has("onAdViewAdDisplayed") && fixture.requested("/track/start").isNotEmpty() })
        host.tapView(vastView)
        assertTrue(host.runUntil { vast.has("onAdViewAdClicked") })
        // last, because the HTML section's link is still in openedLinks.
        assertEquals("https://advertiser.example/landing", host.openedLinks.last())

        // Destroy (job 9): the adapter destroys its banner, which lets go of its ad.
        fixture.adapter.onDestroy()
        host.runFor(100)
        // The banner view itself stays in place; destroy empties it of the ad's child views.
        assertEquals(0, (vastView as ViewGroup).childCount)
    }
}
