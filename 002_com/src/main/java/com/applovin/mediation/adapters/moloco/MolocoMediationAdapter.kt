/*
 * Connects AppLovin MAX to the Moloco SDK: initialize starts Moloco and reports the outcome to
 * MAX, while every load and show call is handed to one banner helper or one fullscreen helper.
 * Both helpers receive the same logger and AppLovin SDK instance created with this adapter.
 * Interstitial and rewarded requests share the fullscreen helper, which keeps only the ad from its
 * latest load, so a show acts on whichever fullscreen ad was loaded last. onDestroy releases the
 * ads still held by both helpers.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.applovin.ApplovinBannerAdapter
import com.moloco.sdk.adapter.applovin.ApplovinFullscreenAdapter
import com.moloco.sdk.adapter.applovin.BuildConfig
import com.moloco.sdk.adapter.applovin.Version
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco

class MolocoMediationAdapter(
    applovinSdk: AppLovinSdk
) : MediationAdapterBase(applovinSdk), MaxAdViewAdapter, MaxInterstitialAdapter,
    MaxRewardedAdapter {

    /**
     * One logger instance is passed to both helpers, so their messages share its tag and debug
     * setting.
     */
    private val logger = AdapterLogger("ApplovinAdapter", false)
    private val bannerAdapter = ApplovinBannerAdapter(logger, applovinSdk)
    private val fullscreenAdapter = ApplovinFullscreenAdapter(logger, applovinSdk)

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        // Skips Moloco entirely once an earlier call has succeeded and reports success straight
        // away.
        if (isMolocoSdkInitialized.get()) {
            onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        val serverParameters = parameters.serverParameters
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization start, server params: $serverParameters")

        // The app key comes from the MAX server parameters under app_id; null is passed on when
        // that key is absent.
        val appKey = serverParameters.getString("app_id", null)
        Moloco.initialize(activity, appKey) { initStatus ->
            val message = initStatus.description
            if (initStatus.initialization == Initialization.SUCCESS) {
                // The flag is set before MAX is notified, so an initialize triggered by that
                // callback returns early; on failure it stays false and the next call tries again.
                isMolocoSdkInitialized.set(true)
                onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null)
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization success. $message")
            } else {
                onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, null)
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $message")
            }
        }
    }

    /**
     * Reports the Moloco SDK version built into the adapter, while getAdapterVersion reports this
     * adapter's own fixed version.
     */
    override fun getSdkVersion(): String = BuildConfig.MOLOCO_SDK_VERSION

    override fun getAdapterVersion(): String = Version.applovinAdapterVersion

    override fun onDestroy() {
        bannerAdapter.destroy()
        fullscreenAdapter.destroy()
    }

    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        maxAdListener: MaxAdViewAdapterListener
    ) {
        // Every view format is loaded as AdFormatType.BANNER; the helper picks the MREC, tablet or
        // phone size from adFormat.
        bannerAdapter.load(parameters, adFormat, activity, maxAdListener, AdFormatType.BANNER)
    }

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxAdListener: MaxInterstitialAdapterListener
    ) {
        fullscreenAdapter.load(parameters, activity, maxAdListener, AdFormatType.INTERSTITIAL)
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        fullscreenAdapter.show(parameters, activity, listener, AdFormatType.INTERSTITIAL)
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxAdListener: MaxRewardedAdapterListener
    ) {
        fullscreenAdapter.load(parameters, activity, maxAdListener, AdFormatType.REWARDED)
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        // Fills the inherited reward from these parameters first, so the helper can hand it to the
        // show listener.
        configureReward(parameters)
        fullscreenAdapter.show(parameters, activity, listener, AdFormatType.REWARDED, reward)
    }
}
