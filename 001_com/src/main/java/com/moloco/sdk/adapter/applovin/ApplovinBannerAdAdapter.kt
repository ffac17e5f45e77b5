package com.moloco.sdk.adapter.applovin

import android.content.Context

import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener

/**
 * An adapter for load and show Applovin banner ad.
 */
class ApplovinBannerAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    /**
     * Holds only the banner from the latest loadAndShow call; destroy() acts on this one.
     */
    private var bannerAd: Banner? = null

    /**
     * loadAndShow keeps the given banner, attaches the BannerAdShowListener to it and
     * then tells it to load the ad for the specified adUnitId by passing a Context,
     * AdFormatType, ad unit ID, user ID, display manager name and version,
     * AdLoad.Listener, MediationType and bid token.
     */
    fun loadAndShow(
        adUnitId: String,
        adFormatType: AdFormatType,
        bannerAd: Banner,
        context: Context,
        loadListener: AdLoad.Listener,
        showListener: BannerAdShowListener,
        mediationType: MediationType,
        bidToken: String = "",
    ) {
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} Loading and showing: $adUnitId"
        )
        // Kept before loading starts so destroy() can release this banner even while its load is
        // still in progress.
        this.bannerAd = bannerAd
        // The show listener is attached before the load call, so it is already in place when
        // loading begins.
        bannerAd.setAdShowListener(showListener)
        bannerAd.loadAd(
            context,
            adFormatType,
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            loadListener,
            mediationType = mediationType,
            bidToken = bidToken
        )
    }

    /**
     * Destroys the current banner ad, if any, and drops the reference to it.
     */
    fun destroy() {
        // Clearing the reference afterwards makes a second destroy() call do nothing.
        bannerAd?.destroy()
        bannerAd = null
    }
}
