/*
 * Plays a native banner through the SDK's publisher API instead of the mediation adapter, and
 * records every listener callback as a line in [calls]. run creates the banner, sets the show
 * listener, attaches the banner at 320 by 250 dp and loads it. It then steps a FullscreenHost
 * until a show success or a failure arrives, takes a screenshot and taps the banner.
 */
package com.moloco.sdk.example

import android.widget.FrameLayout
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.stubs.AdServerStandIn
import java.io.File

/**
 * The app's part for the SDK's own native banner (what NativeBannerActivitySample shows): it creates
 * the banner with Moloco.createNativeBanner, places it, loads it with a bid for the ad unit, and
 * the user taps it.
 */
class NativeBannerHost(
    private val activity: HostActivity,
    private val standIn: AdServerStandIn,
    private val host: FullscreenHost,
    private val png: File,
) {
    /**
     * The waits in run match these entries by prefix, for example onAdClicked(...).
     */
    val calls = mutableListOf<String>()

    private fun call(name: String) {
        println(name)
        calls += name
    }

    fun run(adUnitId: String): NativeBanner? {
        var banner: NativeBanner? = null
        // banner is read right after this call, so run proceeds only if createNativeBanner has
        // invoked its callback before returning; otherwise it returns null.
        Moloco.createNativeBanner(adUnitId) { banner = it }
        val nativeBanner = banner ?: return null.also { call("createNativeBanner: null") }
        // The show listener is set before the banner is attached or loaded, so it is already in
        // place for every show callback.
        nativeBanner.adShowListener = object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) = call("onAdShowSuccess($molocoAd)")
            override fun onAdShowFailed(molocoAdError: MolocoAdError) = call("onAdShowFailed($molocoAdError)")
            override fun onAdHidden(molocoAd: MolocoAd) = call("onAdHidden($molocoAd)")
            override fun onAdClicked(molocoAd: MolocoAd) = call("onAdClicked($molocoAd)")
        }
        val density = activity.resources.displayMetrics.density
        // With density 2.0 this is 640 by 500 px.
        activity.container.addView(nativeBanner, FrameLayout.LayoutParams((320 * density).toInt(), (250 * density).toInt()))
        // The load listener also writes into calls, so a load failure ends the wait below just as
        // a show result does.
        nativeBanner.loadAd(
            activity, AdFormatType.NATIVE, adUnitId, null, "example", "1.0",
            object : AdLoad.Listener {
                override fun onAdLoadSuccess(molocoAd: MolocoAd) = call("onAdLoadSuccess($molocoAd)")
                override fun onAdLoadFailed(molocoAdError: MolocoAdError) = call("onAdLoadFailed($molocoAdError)")
            },
            MediationType.CUSTOM_MOLOCO,
            nativeAdOrtbRequestRequirements = nativeBanner.nativeAdOrtbRequestRequirements,
        )
        // Ends on onAdShowSuccess or on either failure; a load success alone does not end the
        // wait.
        host.runUntil { calls.any { it.startsWith("onAdShowSuccess") || it.startsWith("onAdLoadFailed") || it.startsWith("onAdShowFailed") } }
        host.runFor(500)
        ExampleHost.screenshot(activity.window.decorView, png)
        // Tapped even after a failure, in which case no onAdClicked arrives and the wait times out
        // after 5 s.
        host.tapView(nativeBanner)
        host.runUntil(5_000) { calls.any { it.startsWith("onAdClicked") } }
        // The banner is returned whatever the outcome; calls records which outcome it was.
        return nativeBanner
    }
}
