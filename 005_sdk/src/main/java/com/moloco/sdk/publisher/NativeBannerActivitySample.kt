/*
 * Sample Activity that hosts a native banner in a FrameLayout. onCreate requests a banner
 * asynchronously through Moloco.createNativeBanner, adds it to the container, attaches show and
 * load listeners, and makes several load calls, detaching and re-adding the view between some of
 * them. onDestroy destroys the banner and detaches it only if the callback assigned it.
 */
package com.moloco.sdk.publisher

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

@Suppress("TooGenericExceptionThrown", "LibraryCodeMustSpecifyReturnType", "MaxLineLength", "MaximumLineLength")
private class NativeBannerActivitySample : Activity() {
    private lateinit var nativeBanner: NativeBanner

    /**
     * Built on first access in onCreate, when the Activity can already serve as a Context.
     */
    private val nativeBannerContainer: FrameLayout by lazy { FrameLayout(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(nativeBannerContainer)

        // The callback gets a nullable banner, and all setup below runs inside it once creation
        // completes.
        Moloco.createNativeBanner("MOLOCO_ADUNIT_ID") { nativeBanner ->
            if (nativeBanner == null) {
                // With no banner there is nothing to show, so the sample closes the Activity.
                finish()
                return@createNativeBanner
            }
            // onDestroy skips the banner when creation failed and this field was never assigned.
            this.nativeBanner = nativeBanner
            nativeBannerContainer.addView(this.nativeBanner)

            // set ad show listener(optional)
            nativeBanner.adShowListener = (object : BannerAdShowListener {
                override fun onAdShowSuccess(molocoAd: MolocoAd) { TODO("Not yet implemented") }

                override fun onAdShowFailed(molocoAdError: MolocoAdError) { TODO("Not yet implemented") }

                override fun onAdHidden(molocoAd: MolocoAd) { TODO("Not yet implemented") }

                override fun onAdClicked(molocoAd: MolocoAd) { TODO("Not yet implemented") }
            })

            nativeBanner.nativeAdOrtbRequestRequirements

            // Load with listener(Optional)
            val adLoadListener: AdLoad.Listener = object : AdLoad.Listener {
                override fun onAdLoadSuccess(molocoAd: MolocoAd) { TODO("Not yet implemented") }

                override fun onAdLoadFailed(molocoAdError: MolocoAdError) { TODO("Not yet implemented") }
            }
            nativeBanner.load("bid response", adLoadListener)
            nativeBanner.isLoaded
            nativeBanner.load("an_another_bid_response", null) // load without listener

            // Remove and re-add the ad while loading
            nativeBannerContainer.removeView(nativeBanner)
            nativeBanner.load("", null) // empty bid response
            nativeBanner.load("some_other_bid_response", null) // for replacing ads
            nativeBannerContainer.addView(nativeBanner)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading the lateinit field before it is assigned would throw
        // UninitializedPropertyAccessException.
        if (!::nativeBanner.isInitialized) return

        // Destroy first, then detach. The as? cast yields null when there is no ViewGroup parent,
        // which skips the removal.
        nativeBanner.destroy()
        (nativeBanner.parent as? ViewGroup)?.removeView(nativeBanner)
    }
}
