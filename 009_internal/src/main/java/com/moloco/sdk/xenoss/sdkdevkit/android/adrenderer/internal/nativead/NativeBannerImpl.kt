/*
 * Presents a native ad as a banner by pairing a NativeAd, which parses adm and prepares assets,
 * with a view provider that renders them. The base class loads through adLoader, so assets must be
 * prepared before prepareAdViewForDisplay runs. That method reads the prepared assets, builds the
 * view and installs it with setAdView. Callbacks from the view route clicks and privacy taps to
 * NativeAd, and completion and errors to adShowListener, while impression tracking waits in the
 * banner scope until the ad is displaying.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import android.annotation.SuppressLint
import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class NativeBannerImpl(
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    adm: String,
    private val nativeAdViewProvider: NativeAdViewProvider,
    externalLinkHandler: ExternalLinkHandler,
    impressionTrackingUrlTransformer: (String) -> String
) : Banner<NativeAdShowListener>(activity) {

    /**
     * Nothing in this class assigns it, and the private setter keeps outside code from doing so.
     */
    override var creativeType: CreativeType? = null
        private set

    /**
     * Uses the banner's coroutine scope, so its work runs in the same scope as the impression
     * tracking below.
     */
    private val nativeAd: NativeAd = NativeAd(
        activity,
        adm,
        scope,
        externalLinkHandler,
        impressionTrackingUrlTransformer
    )

    /**
     * Delegates to nativeAd, so the loader driven by the base class is the same instance whose
     * preparedAssets are read below.
     */
    override val adLoader: NativeAd by ::nativeAd

    /**
     * Builds the native ad view from the already prepared assets and wires up its click,
     * privacy, completion and error callbacks. Reports a show error when the assets are
     * not prepared or the view can't be created.
     */
    override fun prepareAdViewForDisplay() {
        // If assets were never prepared, it reports a show error and returns before launching
        // impression tracking or building a view.
        val assets = nativeAd.preparedAssets ?: run {
            adShowListener?.onShowError()
            return
        }

        // Track impression when ad is displaying
        scope.launch {
            // first suspends until isAdDisplaying emits true, so each call tracks one impression,
            // and only after the ad is actually shown.
            isAdDisplaying().first {
                it
            }
            nativeAd.trackImpression()
        }

        val nativeView = nativeAdViewProvider.createNativeAdView(
            activity = activity,
            customUserEventBuilderService = customUserEventBuilderService,
            assets = assets,
            onAssetClick = ::onAssetClick,
            onVastCompletionStatus = ::onVastCompletionStatus,
            privacyButtonRequired = nativeAd.privacyButtonRequired,
            onPrivacyClick = ::onPrivacyClick,
            onError = ::onError
        ) ?: run {
            adShowListener?.onShowError()
            return
        }

        setAdView(nativeView)
    }

    override fun destroy() {
        // The base teardown runs before the view provider is destroyed.
        super.destroy()
        nativeAdViewProvider.destroy()
    }

    private fun onAssetClick(assetId: Int?) {
        // The listener hears about a click only when NativeAd reports that it handled the asset
        // click.
        if (nativeAd.handleAssetClick(assetId)) {
            adShowListener?.onClick()
        }
    }

    private fun onVastCompletionStatus(skipped: Boolean) {
        adShowListener?.onVastCompletionStatus(skipped)
    }

    private fun onPrivacyClick() {
        nativeAd.handlePrivacyClick()
    }

    private fun onError(assetId: Int?) {
        // Every error from the view, whichever asset caused it, reaches the listener as a show
        // error.
        adShowListener?.onShowError()
    }
}
