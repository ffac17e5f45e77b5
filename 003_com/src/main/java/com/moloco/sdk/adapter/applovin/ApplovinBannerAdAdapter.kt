/*
 * Wraps one Banner so a caller can attach a show listener and start loading in a single call, then
 * release it later. The constructor supplies the user id and display-manager details passed to
 * every load. loadAndShow stores the banner, attaches the listener and hands off to the shared
 * loadAd extension, while destroy releases whichever banner was stored last.
 */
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

internal class ApplovinBannerAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    private var bannerAd: Banner? = null

    fun loadAndShow(
        adUnitId: String,
        adFormatType: AdFormatType,
        bannerAd: Banner,
        context: Context,
        loadListener: AdLoad.Listener,
        showListener: BannerAdShowListener,
        mediationType: MediationType,
        bidToken: String = ""
    ) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Loading and showing: $adUnitId")

        this.bannerAd = bannerAd

        // The listener is attached before loadAd is called, so it is already set when the load
        // starts.
        bannerAd.adShowListener = showListener

        bannerAd.loadAd(
            context,
            adFormatType,
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            loadListener,
            mediationType,
            bidToken
        )
    }

    fun destroy() {
        bannerAd?.destroy()
        // Clearing the reference makes a second destroy do nothing until loadAndShow stores a new
        // banner.
        bannerAd = null
    }
}
