/*
 * Takes a native ad through the adapter. A template name the adapter rejects fails at once, and a
 * medium template loads and exposes its text, rating, icon and media view. The bid request is then
 * inspected for the assets it asked for, the impression and a click are tracked, and destroy
 * clears the video. A last load with image-only markup checks the small template's media view. One
 * fixture and one host carry requests and opened links across every step, so later counts depend
 * on earlier ones.
 */
package com.applovin.mediation.adapters.moloco

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.moloco.sdk.example.FullscreenHost
import com.moloco.sdk.example.PrintingListener
import com.moloco.sdk.example.HostSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeJobTest {

    @Test
    fun nativeAdLoadsItsAssetsTracksItsImpressionAndTakesClicks() = HostSession.initialized().use { fixture ->
        val host = FullscreenHost()
        fixture.bidWith("native.json")

        val invalid = PrintingListener(MaxNativeAdAdapterListener::class.java)
        // There is no runUntil here, so the failure must be reported synchronously by the load
        // call.
        fixture.adapter.loadNativeAd(fixture.parameters("native-video-unit", template = "large"), fixture.activity, invalid.listener)
        assertEquals(MaxAdapterError.INVALID_CONFIGURATION.errorCode, (invalid.arguments["onNativeAdLoadFailed"]!![0] as MaxAdapterError).errorCode)

        val listener = PrintingListener(MaxNativeAdAdapterListener::class.java)
        // Only the template string differs from the failing load above, so the template alone
        // decides validity.
        fixture.adapter.loadNativeAd(fixture.parameters("native-video-unit", template = "Medium_template"), fixture.activity, listener.listener)
        assertTrue(host.runUntil { listener.has("onNativeAdLoaded") })
        val ad = listener.arguments["onNativeAdLoaded"]!![0] as MaxNativeAd
        assertEquals("Example App", ad.title)
        assertEquals("An example app to try out.", ad.body)
        assertEquals("Install", ad.callToAction)
        assertEquals("Example Studio", ad.advertiser)
        // !! because starRating is nullable; a delta of 0 demands the exact value.
        assertEquals(4.5, ad.starRating!!, 0.0)
        // The icon is a local file by the time the ad is reported loaded.
        assertTrue(ad.icon!!.uri.toString().startsWith("file:"))
        assertEquals(MolocoMediationAdapter.MEDIA_VIEW_TAG, ad.mediaView!!.tag)

        // The native request asked for the template's assets.
        val request = JSONObject(fixture.requested("/bid").last().body).getJSONArray("imp").getJSONObject(0)
        val assets = JSONObject(request.getJSONObject("native").getString("request")).getJSONArray("assets")
        // The asset ids requested depend on the template; a set comparison ignores their order.
        assertEquals(setOf(0, 3, 4, 5, 6, 7, 8), (0 until assets.length()).map { assets.getJSONObject(it).getInt("id") }.toSet())

        // The impression is counted once, even while the test waits for the displayed callback.
        assertTrue(host.runUntil { listener.has("onNativeAdDisplayed") && fixture.requested("/track/native-impression").size == 1 })

        val title = TextView(fixture.activity).apply { text = ad.title }
        fixture.activity.container.addView(title)
        // The null entry in the clickable views list must be tolerated.
        ad.prepareForInteraction(listOf(title, null), fixture.activity.container)
        // Looper time runs before the tap, so anything prepareForInteraction posted has already
        // run.
        host.runFor(200)
        host.tapView(title)
        assertTrue(host.runUntil { listener.has("onNativeAdClicked") && fixture.requested("/track/native-click").isNotEmpty() })
        // The click tracker also carries the bid price, 1.5 here, as the billing URL does.
        assertEquals("1.5", fixture.requested("/track/native-click").single().query["price"])
        assertEquals("https://advertiser.example/native-landing", host.openedLinks.single())

        // Destroy (job 9): the native ad's video goes with it.
        val video = ad.mediaView as ViewGroup
        // Before destroy, the media view holds the video as its first child.
        assertNotNull(video.getChildAt(0))
        fixture.adapter.onDestroy()
        assertEquals(0, video.childCount)
        // Destroy removes only the ad's own video and leaves the publisher's title view as it was.
        assertEquals(View.VISIBLE, title.visibility)

        // Without a video, the small template's media view is an image view showing the icon.
        fixture.bidWith("native-image.json")
        val small = PrintingListener(MaxNativeAdAdapterListener::class.java)
        // With no video in the bid, the small template uses an image as its media.
        fixture.adapter.loadNativeAd(fixture.parameters("native-small-unit", template = "small"), fixture.activity, small.listener)
        assertTrue(host.runUntil { small.has("onNativeAdLoaded") })
        val image = (small.arguments["onNativeAdLoaded"]!![0] as MaxNativeAd).mediaView as ImageView
        assertEquals(MolocoMediationAdapter.MEDIA_VIEW_TAG, image.tag)
        // A set drawable means the icon image was loaded into the view.
        assertNotNull(image.drawable)
    }
}
