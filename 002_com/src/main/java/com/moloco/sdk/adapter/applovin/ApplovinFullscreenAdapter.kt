/*
 * Creates, loads and shows the Moloco interstitial or rewarded interstitial for MAX: load applies
 * privacy, builds the ad for the requested type and loads it with the AppLovin user id and MAX
 * identifiers, while show plays the ad stored by the latest load. Interstitial and rewarded share
 * the single fullscreenAd field, so each load replaces the ad that show will use.
 */
package com.moloco.sdk.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxReward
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
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal class ApplovinFullscreenAdapter(
    private val logger: AdapterLogger,
    private val applovinSdk: AppLovinSdk
) {

    private var fullscreenAd: FullscreenAd<RewardedInterstitialAdShowListener>? = null

    fun load(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType
    ) {
        val placementId = parameters.thirdPartyAdPlacementId
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $placementId")

        // Pass user privacy settings to Moloco SDK
        setPrivacy(parameters)

        // INTERSTITIAL and REWARDED map to Moloco factories; any other type, such as BANNER,
        // yields null and the load fails below.
        val ad: FullscreenAd<RewardedInterstitialAdShowListener>? = when (adFormatType) {
            AdFormatType.INTERSTITIAL -> Moloco.createInterstitial(activity, placementId)
            AdFormatType.REWARDED -> Moloco.createRewardedInterstitial(activity, placementId)
            else -> null
        }
        // Stored before the null check, so a failed load clears the previously loaded ad.
        fullscreenAd = ad

        if (ad == null) {
            with(ApplovinCallbacks.Extensions) {
                listener.onAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            }
        } else {
            val userId = applovinSdk.userIdentifier

            // Unlike the banner path, the load listener here is built without the ad instance.
            ad.loadAd(
                activity,
                adFormatType,
                placementId,
                userId,
                MOLOCO_MAX,
                MOLOCO_MAX_VERSION,
                ApplovinCallbacks.createLoadListener(logger, listener, adFormatType)
            )
        }
    }

    fun show(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxAdapterListener,
        adFormatType: AdFormatType,
        reward: MaxReward? = null
    ) {
        // With no stored ad the call does nothing and the listener gets no callback; reward stays
        // null for interstitials.
        fullscreenAd?.show(ApplovinCallbacks.createFullscreenAdShowListener(logger, listener, adFormatType, reward))
    }

    fun destroy() {
        fullscreenAd?.destroy()
    }
}
