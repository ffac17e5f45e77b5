/*
 * Creates and loads a Moloco banner for each MAX ad-view request: privacy settings are applied, a
 * size-specific banner is created, its show listener is attached, and the load starts with the
 * AppLovin user id and MAX integration identifiers. Load results reach MAX through
 * ApplovinCallbacks. The latest created banner is kept so destroy can release it.
 */
package com.moloco.sdk.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.moloco.MOLOCO_MAX
import com.applovin.mediation.adapters.moloco.MOLOCO_MAX_VERSION
import com.applovin.mediation.adapters.moloco.setPrivacy
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.Moloco

internal class ApplovinBannerAdapter(
    private val logger: AdapterLogger,
    private val applovinSdk: AppLovinSdk
) {

    private var bannerAd: Banner? = null

    fun load(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType
    ) {
        val placementId = parameters.thirdPartyAdPlacementId
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $placementId")

        // Pass user privacy settings to Moloco SDK
        setPrivacy(parameters)

        // MREC maps to createMREC and LEADER to createBannerTablet; BANNER and any other format
        // fall through to createBanner.
        val ad: Banner? = when {
            adFormat == MaxAdFormat.MREC -> Moloco.createMREC(activity, placementId)
            adFormat == MaxAdFormat.LEADER -> Moloco.createBannerTablet(activity, placementId)
            else -> Moloco.createBanner(activity, placementId)
        }

        // No banner was created, so MAX is told the configuration is invalid and nothing is
        // loaded.
        if (ad == null) {
            with(ApplovinCallbacks.Extensions) {
                listener.onAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            }
        } else {
            // The show listener is attached before loading, and the banner itself is also handed
            // to the load listener.
            val userId = applovinSdk.userIdentifier
            // Setup listener
            ad.setAdShowListener(ApplovinCallbacks.createBannerShowListener(logger, listener, adFormatType))

            // Load ad
            ad.loadAd(
                activity,
                adFormatType,
                placementId,
                userId,
                MOLOCO_MAX,
                MOLOCO_MAX_VERSION,
                ApplovinCallbacks.createLoadListener(logger, listener, adFormatType, ad)
            )
        }
        // Runs on both branches, so a failed creation leaves bannerAd null and destroy then does
        // nothing.
        bannerAd = ad
    }

    fun destroy() {
        bannerAd?.destroy()
    }
}
