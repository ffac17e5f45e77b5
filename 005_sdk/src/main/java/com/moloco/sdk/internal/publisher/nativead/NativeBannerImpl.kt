/*
 * Wraps a generic banner container, set up for native ads, inside a NativeBanner view and forwards
 * load, destroy, listener and state calls to it. The inner banner is built in init with a renderer
 * factory: given a bid, it creates a native banner renderer from the bid's adm JSON and the view
 * provider and link handler in NativeParams. Before rendering, the JSON is passed through a
 * transformation that substitutes the bid's price. The show listener factory adapts a VAST
 * listener into a native one by delegation. If price substitution throws, the error is logged and
 * the JSON is used unchanged.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.publisher.BannerImpl
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.substituteMacroses
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.StateFlow

@SuppressLint("ViewConstructor")
internal class NativeBannerImpl(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
    nativeParams: NativeParams,
) : NativeBanner(activity) {

    /**
     * Created once in init and attached as a full-size child. Every overridden member below
     * forwards to it, except nativeAdOrtbRequestRequirements.
     */
    private val bannerImpl: BannerImpl<NativeAdShowListener>

    init {
        bannerImpl = BannerImpl(
            activity = activity,
            appLifecycleTrackerService = appLifecycleTrackerService,
            customUserEventBuilderService = customUserEventBuilderService,
            adUnitId = adUnitId,
            verifyBannerVisible = verifyBannerVisible,
            createAdRenderer = { innerActivity, innerCustomUsrService, bid ->
                val auctionPriceInUSD = bid.price
                com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeBanner(
                    activity = innerActivity,
                    customUserEventBuilderService = innerCustomUsrService,
                    bidResponseJson = bid.adm,
                    nativeAdViewProvider = nativeParams.nativeViewProvider,
                    externalLinkHandler = nativeParams.nativeExternalLinkHandler,
                    bidResponseJsonTransformation = {
                        it.substituteAuctionPrice(auctionPriceInUSD)
                    }
                )
            },
            createAdShowListener = ::createNativeBannerAdShowListener,
        )

        // Attaching the inner banner as a child is what puts it in this view's layout and drawing.
        addView(bannerImpl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override var adShowListener: BannerAdShowListener?
        get() = bannerImpl.adShowListener
        set(value) {
            bannerImpl.adShowListener = value
        }

    override val isViewShown: StateFlow<Boolean>
        get() = bannerImpl.isViewShown

    override val isLoaded: Boolean
        get() = bannerImpl.isLoaded

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        bannerImpl.load(bidResponseJson, listener)
    }

    /**
     * Destroys the inner banner first and then detaches it from this view.
     */
    override fun destroy() {
        bannerImpl.destroy()
        removeView(bannerImpl)
    }

    /**
     * Taken from the construction parameters, not forwarded to the inner banner.
     */
    override val nativeAdOrtbRequestRequirements = nativeParams.requirements

    internal class NativeParams(
        val nativeViewProvider: NativeAdViewProvider,
        val nativeExternalLinkHandler: ExternalLinkHandler,
        val requirements: NativeAdOrtbRequestRequirements.Requirements,
    )
}

internal fun createNativeBannerAdShowListener(
    basedOnThisVastAdShowListener: VastAdShowListener
): NativeAdShowListener = CreatedNativeBannerAdShowListener(basedOnThisVastAdShowListener)

/**
 * Kotlin class delegation forwards every VastAdShowListener member to delegate.
 */
private class CreatedNativeBannerAdShowListener(
    private val delegate: VastAdShowListener
) : NativeAdShowListener, VastAdShowListener by delegate

/**
 * A null price is passed straight to substituteMacroses. Any Exception is logged and the receiver
 * is returned, so the JSON is still used, without the substitution.
 */
internal fun String.substituteAuctionPrice(price: Float?): String {
    val bidResponseJson = this
    return try {
        bidResponseJson.substituteMacroses(price)
    } catch (e: Exception) {
        MolocoLogger.error(msg = "String.substituteAuctionPrice() error", exception = e)
        bidResponseJson
    }
}
