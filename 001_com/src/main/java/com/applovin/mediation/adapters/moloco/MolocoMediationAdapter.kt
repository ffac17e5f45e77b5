/*
 * Connects AppLovin MAX mediation requests to the Moloco SDK for banner, leader, native,
 * interstitial and rewarded ads. Each load first pushes privacy flags to MolocoPrivacy and asks
 * Moloco to create an ad object for the placement id. It then hands that object to one of three
 * lazily built helper adapters; in officialMode it fetches a bid token from Moloco before that
 * hand-off. Listener objects built per request turn Moloco load, show, click and reward callbacks
 * into the matching MAX listener calls, and toMaxErrorCode turns Moloco error types into
 * MaxAdapterError values. A process-wide flag records a successful SDK initialization, so later
 * initialize calls complete at once. Set officialMode before the first load, because the helpers
 * capture displayManager when they are first built.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.applovin.ApplovinBannerAdAdapter
import com.moloco.sdk.adapter.applovin.ApplovinFullscreenAdAdapter
import com.moloco.sdk.adapter.applovin.ApplovinNativeAdAdapter
import com.moloco.sdk.adapter.applovin.Version
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance serves all five MAX adapter interfaces; banner, native and fullscreen work goes to
 * separate helper adapters held in lazy fields.
 */
class MolocoMediationAdapter(applovinSdk: AppLovinSdk) :
    MediationAdapterBase(applovinSdk),
    MaxAdViewAdapter,
    MaxInterstitialAdapter,
    MaxRewardedAdapter,
    MaxNativeAdAdapter {

    /**
     * Companion values are shared by every adapter instance in the process, so
     * isMolocoSdkInitialized makes Moloco initialization a once-per-process step.
     */
    companion object {
        const val TAG: String = "ApplovinAdapter"
        /**
         * Tag put on the native media view built in prepareMaxNativeAdBuilder; the annotation
         * widens its visibility for tests only.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        const val MEDIA_VIEW_TAG = "native_ad_media_view"

        private const val DISPLAY_MANAGER = "MOLOCO_SDK_MAX"

        private val SDK_VERSION = Version.applovinSdkVersion

        /**
         * Set only after Moloco reports SUCCESS; a failed attempt leaves it false, so the next
         * initialize call tries again.
         */
        private val isMolocoSdkInitialized = AtomicBoolean(false)
    }

    /**
     * Its TAG and isDebugBuild are passed into every MolocoLogger.adapter call in this class.
     */
    private val logger = AdapterLogger(TAG, false)

    /**
     * Switches between the official MAX integration and the custom one. It selects the mediation
     * type, the privacy source in setPrivacy, whether a bid token is fetched before each load, and
     * displayManager. Set it before the first load, because the lazy helpers read displayManager
     * only once.
     */
    var officialMode: Boolean = false

    /**
     * Evaluated on each read, but read only when a helper adapter is first built; true gives
     * "applovin_mediation" and false gives DISPLAY_MANAGER.
     */
    private val displayManager get() = if (officialMode) "applovin_mediation" else DISPLAY_MANAGER

    /**
     * Read once from the AppLovin SDK at construction; a later change to the SDK's user identifier
     * does not reach the helper adapters.
     */
    private val userId: String? = applovinSdk.userIdentifier

    /**
     * Built on first use and then reused for every banner and leader request made through this
     * instance.
     */
    private val bannerAdAdapter by lazy { ApplovinBannerAdAdapter(
        logger = logger,
        userId = userId,
        displayManager = displayManager,
        sdkVersion = SDK_VERSION,
    ) }

    private val nativeAdAdapter by lazy { ApplovinNativeAdAdapter(
        logger = logger,
        userId = userId,
        displayManager = displayManager,
        sdkVersion = SDK_VERSION,
    ) }

    /**
     * A single helper serves both the interstitial and the rewarded load and show paths.
     */
    private val fullscreenAdAdapter by lazy { ApplovinFullscreenAdAdapter(
        logger = logger,
        userId = userId,
        displayManager = displayManager,
        sdkVersion = SDK_VERSION,
    ) }

    /**
     * Completes through onCompletionListener either at once, when the process-wide flag is already
     * set, or from Moloco's initialization callback with success or with the failure description.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener,
    ) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initializing adapter, isOfficial: $officialMode")

        // Shared by the cached path and the fresh success path, so both report INITIALIZED_SUCCESS
        // with no message.
        val notifySdkIsInitialized = {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
        }

        // Once any adapter instance has initialized successfully, this skips reading server
        // parameters and skips calling Moloco again.
        if (isMolocoSdkInitialized.get()) {
            notifySdkIsInitialized()
            return
        }

        val serverParameters = parameters.serverParameters
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization start, server params: $serverParameters")

        // A missing app_id stays null and reaches Moloco, which reports the failure.
        val appId: String? = serverParameters.getString("app_id", null)

        // Tells Moloco which integration is calling; each load later repeats the same choice
        // through the mediationType argument.
        val mediationType = if (officialMode) MediationType.MAX_OFFICIAL.mediator else MediationType.CUSTOM_MAX.mediator
        val initParams = MolocoInitParams(
            context = activity,
            appKey = appId,
            mediationInfo = MediationInfo(mediation = mediationType),
        )

        Moloco.initialize(initParams) { initStatus ->
            val description = initStatus.description

            // Only SUCCESS sets the flag, and it is set before notifying; any other status reports
            // INITIALIZED_FAILURE with Moloco's description.
            if (initStatus.initialization == Initialization.SUCCESS) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization success. $description")
                isMolocoSdkInitialized.set(true)
                notifySdkIsInitialized()
            } else {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $description")
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, description)
            }
        }
    }
    override fun getSdkVersion(): String = "3.3.0"

    override fun getAdapterVersion(): String = Version.applovinAdapterVersion

    /**
     * Destroys all three helpers; because they are lazy, a helper not used until now is built here
     * first and then destroyed.
     */
    override fun onDestroy() {
        bannerAdAdapter.destroy()
        nativeAdAdapter.destroy()
        fullscreenAdAdapter.destroy()
    }

    /**
     * Called at the start of each load, before the Moloco create call, so the flags are in place
     * before the request starts. Official mode reads the global AppLovinPrivacySettings from the
     * context, and custom mode uses the flags carried in this request's parameters. isDoNotSell is
     * passed as isCCPAProvided.
     */
    private fun setPrivacy(
        parameters: MaxAdapterResponseParameters,
        context: Context,
    ) {
        val isUserConsent = if (officialMode) {
            AppLovinPrivacySettings.hasUserConsent(context)
        } else {
            parameters.hasUserConsent()
        }
        val isDoNotSell = if (officialMode) {
            AppLovinPrivacySettings.isDoNotSell(context)
        } else {
            parameters.isDoNotSell
        }

        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "[AppLovinAdapter] Setting privacy settings: isUserConsent: $isUserConsent, isDoNotSell: $isDoNotSell",
        )

        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                isConsentProvided = isUserConsent,
                isCCPAProvided = isDoNotSell,
            ),
        )
    }

    /**
     * Only LEADER and BANNER create a Moloco banner; any other format goes straight to
     * loadBannerAd with null and fails as invalid configuration. Both supported formats load as
     * AdFormatType.BANNER, and LEADER differs only in using the tablet banner factory.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener,
    ) {
        setPrivacy(parameters, activity)

        val adFormatType = AdFormatType.BANNER
        val adUnitId = parameters.thirdPartyAdPlacementId

        if (adFormat == MaxAdFormat.LEADER) {
            // createAdErr is not consulted; a null ad is enough for loadBannerAd to report
            // failure.
            Moloco.createBannerTablet(adUnitId) { molocoAd, createAdErr ->
                loadBannerAd(molocoAd, adUnitId, adFormatType, activity, listener)
            }
        } else if (adFormat == MaxAdFormat.BANNER) {
            Moloco.createBanner(adUnitId) { molocoAd, createAdErr ->
                loadBannerAd(molocoAd, adUnitId, adFormatType, activity, listener)
            }
        } else {
            loadBannerAd(null, adUnitId, adFormatType, activity, listener)
        }
    }


    /**
     * Has three outcomes. A null banner fails at once. Official mode fetches a bid token, then
     * loads with MAX_OFFICIAL and that token. Custom mode loads at once with CUSTOM_MAX and no
     * token. Both the load listener and the show listener are built here, so one call covers
     * loading and the later display events.
     */
    private fun loadBannerAd(
        bannerAd: Banner?,
        adUnitId: String,
        adFormatType: AdFormatType,
        activity: Activity,
        listener: MaxAdViewAdapterListener,
    ) {
        // Banner ad creation success check
        if (bannerAd == null) {
            listener.onAdViewAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
        } else if (officialMode) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Official adapter, loading bidToken")
            Moloco.getBidToken { bidToken, bidTokenError ->
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Fetched bidToken with error: $bidTokenError")
                // A token error ends the request: loadAndShow is not called and the Banner created
                // earlier goes unused.
                if (bidTokenError != null) {
                    listener.onAdViewAdLoadFailed(bidTokenError.toMaxErrorCode())
                } else {
                    bannerAdAdapter.loadAndShow(
                        adUnitId = adUnitId,
                        adFormat = adFormatType,
                        bannerAd = bannerAd,
                        activity = activity,
                        adLoadListener = createAdViewAdLoadListener(adFormatType, listener, bannerAd),
                        adShowListener = createAdViewAdShowListener(adFormatType, listener),
                        mediationType = MediationType.MAX_OFFICIAL,
                        bidToken = bidToken,
                    )
                }
            }
        } else {
            // Custom mode passes no bidToken, leaving that parameter at the helper's default.
            bannerAdAdapter.loadAndShow(
                adUnitId = adUnitId,
                adFormat = adFormatType,
                bannerAd = bannerAd,
                activity = activity,
                adLoadListener = createAdViewAdLoadListener(adFormatType, listener, bannerAd),
                adShowListener = createAdViewAdShowListener(adFormatType, listener),
                mediationType = MediationType.CUSTOM_MAX,
            )
        }
    }

    /**
     * Hands MAX the Banner captured at creation; the MolocoAd argument of onAdLoadSuccess is not
     * used.
     */
    private fun createAdViewAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener,
        bannerAd: Banner,
    ) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} successfully loaded")
            listener.onAdViewAdLoaded(bannerAd)
        }
        override fun onAdLoadFailed(error: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Failed to load with error: $error")
            listener.onAdViewAdLoadFailed(error.errorType.toMaxErrorCode())
        }
    }

    /**
     * Maps each banner show event one-to-one onto the MAX ad view listener; a show failure carries
     * the Moloco error type through toMaxErrorCode.
     */
    private fun createAdViewAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener,
    ) = object : BannerAdShowListener {
        override fun onAdShowSuccess(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onAdViewAdDisplayed()
        }
        override fun onAdShowFailed(error: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onAdViewAdDisplayFailed(error.errorType.toMaxErrorCode())
        }
        override fun onAdHidden(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onAdViewAdHidden()
        }
        override fun onAdClicked(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onAdViewAdClicked()
        }
    }

    /**
     * The flow is template check, privacy, format choice, Moloco native ad creation, an optional
     * bid token, and then loadAndShow, whose listener builds the MAX ad.
     */
    override fun loadNativeAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxNativeAdAdapterListener,
    ) {
        // A missing template key yields the empty string, which matches neither name and fails
        // below.
        val templateName = BundleUtils.getString("template", "", parameters.serverParameters)

        val template: NativeAdTemplate
        // The names are checked in this order, so a name containing both words, such as
        // "small_medium", picks SMALL; "Medium_Template" picks MEDIUM because case is ignored.
        if (templateName.contains("small", ignoreCase = true)) {
            template = NativeAdTemplate.SMALL
        } else if (templateName.contains("medium", ignoreCase = true)) {
            template = NativeAdTemplate.MEDIUM
        } else {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Native ad invalid template $templateName")
            // Returns before privacy is set or a Moloco ad is created.
            listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            return
        }
        setPrivacy(parameters, activity)

        // The template fixes both the format reported to Moloco and, later, which image fills the
        // media view.
        val adFormatType = if (template == NativeAdTemplate.SMALL)
            AdFormatType.NATIVE_SMALL_IMAGE
        else
            AdFormatType.NATIVE_MEDIUM_IMAGE
        val adUnitId = parameters.thirdPartyAdPlacementId

        // Same shape as the banner path: a null ad fails, official mode fetches a bid token first,
        // and custom mode loads at once. The activity becomes the Context used later to build
        // image views.
        Moloco.createNativeAd(adUnitId) { nativeAd, nativeAdError ->
            // Native ad creation success check
            if (nativeAd == null) {
                listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            } else if (officialMode) {
                Moloco.getBidToken { bidToken, bidTokenError ->
                    if (bidTokenError != null) {
                        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Fetched bidToken with error: $bidTokenError")
                        listener.onNativeAdLoadFailed(bidTokenError.toMaxErrorCode())
                    } else {
                        nativeAdAdapter.loadAndShow(
                            adUnitId = adUnitId,
                            adFormat = adFormatType,
                            nativeAd = nativeAd,
                            activity = activity,
                            nativeAdLoadListener = createNativeAdLoadListener(activity, adFormatType, listener, template, nativeAd),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidToken = bidToken,
                        )
                    }
                }
            } else {
                nativeAdAdapter.loadAndShow(
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    nativeAd = nativeAd,
                    activity = activity,
                    nativeAdLoadListener = createNativeAdLoadListener(activity, adFormatType, listener, template, nativeAd),
                    mediationType = MediationType.CUSTOM_MAX,
                )
            }
        }
    }

    /**
     * On success it builds the MAX native ad from the Moloco ad's assets, reports it with no
     * extras bundle, and then calls handleImpression right away.
     */
    private fun createNativeAdLoadListener(
        context: Context,
        adFormatType: AdFormatType,
        listener: MaxNativeAdAdapterListener,
        template: NativeAdTemplate,
        nativeAd: NativeAdForMediation,
    ) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} successfully loaded")

            val maxNativeAdBuilder = prepareMaxNativeAdBuilder(nativeAd, context, template)
            // The wrapper's init block registers it as the Moloco interaction listener before
            // handleImpression below runs, so an impression callback from that call can reach
            // onNativeAdDisplayed.
            val maxNativeAd = MolocoMaxNativeAd(nativeAd, maxNativeAdBuilder, listener)
            listener.onNativeAdLoaded(maxNativeAd, null)

            nativeAd.handleImpression()
        }

        override fun onAdLoadFailed(error: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Failed to load with error: $error")
            listener.onNativeAdLoadFailed(error.errorType.toMaxErrorCode())
        }
    }

    /**
     * Copies each text asset only when it is non-null, so a missing asset stays unset in the
     * builder instead of becoming an empty string.
     */
    private fun prepareMaxNativeAdBuilder(
        nativeAd: NativeAdForMediation,
        context: Context,
        template: NativeAdTemplate,
    ): MaxNativeAd.Builder {
        val nativeAdBuilder = MaxNativeAd.Builder()

        nativeAdBuilder.setAdFormat(MaxAdFormat.NATIVE)

        nativeAd.title?.let { nativeAdBuilder.setTitle(it) }
        nativeAd.sponsorText?.let { nativeAdBuilder.setAdvertiser(it) }
        nativeAd.description?.let { nativeAdBuilder.setBody(it) }
        nativeAd.callToActionText?.let { nativeAdBuilder.setCallToAction(it) }

        // A failure while parsing or wrapping the icon URI is logged and leaves the icon unset;
        // the rest of the build goes on.
        nativeAd.iconUri?.let {
            try {
                nativeAdBuilder.setIcon(MaxNativeAd.MaxNativeAdImage(Uri.parse(it)))
            } catch (e: Exception) {
                MolocoLogger.error(
                    TAG,
                    "PrepareMaxNativeAdBuilder failed to setMediaView on applovin adapter with exception",
                    e,
                )
            }
        }

        // Video wins when present. Otherwise MEDIUM shows the main image and SMALL reuses the
        // icon, each with its own Moloco click handler. With neither video nor URI, mediaView is
        // null and setMediaView receives null.
        try {
            val mediaView = nativeAd.video ?: imageViewFrom(
                context = context,
                imageUri = if (template == NativeAdTemplate.MEDIUM) nativeAd.mainImageUri else nativeAd.iconUri,
                onClick = {
                    if (template == NativeAdTemplate.MEDIUM) {
                        nativeAd.handleMainImageClick()
                    } else {
                        nativeAd.handleIconClick()
                    }
                }
            )

            // The ?. skips tagging when there is no view; any exception in this block is logged
            // and the builder is returned without a media view.
            mediaView?.tag = MEDIA_VIEW_TAG
            nativeAdBuilder.setMediaView(mediaView)
        } catch (e: Exception) {
            MolocoLogger.error(msg = e.toString())
        }

        // Rating is converted to Double for MAX's star rating; no range check is made here.
        nativeAd.rating?.let { nativeAdBuilder.setStarRating(it.toDouble()) }

        return nativeAdBuilder
    }

    /**
     * Returns null for a null URI or when any step throws. On success the view scales the image to
     * fit while keeping its aspect ratio, and a tap calls onClick.
     */
    private fun imageViewFrom(context: Context, imageUri: String?, onClick: () -> Unit): ImageView? {
        return try {
            imageUri?.let {
                val imageView = ImageView(context)
                imageView.setImageURI(Uri.parse(imageUri))
                imageView.adjustViewBounds = true
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                imageView.setOnClickListener {
                    onClick()
                }

                imageView
            }
        } catch (e: Exception) {
            MolocoLogger.error(
                TAG,
                "ImageView parsing failed in function imageViewFrom on applovin adapter with exception",
                e,
            )
            null
        }
    }

    /**
     * Creates the interstitial, then loads it through the shared fullscreen helper; official mode
     * fetches a bid token first. Display waits for showInterstitialAd.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener,
    ) {
        setPrivacy(parameters, activity)

        val adFormatType = AdFormatType.INTERSTITIAL
        val adUnitId = parameters.thirdPartyAdPlacementId
        // createAdErr is ignored; only a null ad counts as failure, and it is reported as invalid
        // configuration.
        Moloco.createInterstitial(adUnitId) { molocoAd, createAdErr ->
            if (molocoAd == null) {
                listener.onInterstitialAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            } else if (officialMode) {
                Moloco.getBidToken { bidToken, bidTokenError ->
                    if (bidTokenError != null) {
                        listener.onInterstitialAdLoadFailed(bidTokenError.toMaxErrorCode())
                    } else {
                        fullscreenAdAdapter.load(
                            adUnitId = adUnitId,
                            adFormat = adFormatType,
                            activity = activity,
                            fullscreenAd = molocoAd,
                            adLoadListener = createFullscreenAdLoadListener(adFormatType, listener),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidToken = bidToken,
                        )
                    }
                }
            } else {
                fullscreenAdAdapter.load(
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    activity = activity,
                    fullscreenAd = molocoAd,
                    adLoadListener = createFullscreenAdLoadListener(adFormatType, listener),
                    mediationType = MediationType.CUSTOM_MAX,
                )
            }
        }
    }

    /**
     * Passes only the format and a new show listener. No ad or placement id is given, so
     * fullscreenAdAdapter, which interstitial and rewarded share, decides which ad is shown.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener,
    ) {
        val adFormatType = AdFormatType.INTERSTITIAL
        fullscreenAdAdapter.show(
            adFormat = adFormatType,
            adShowListener = createFullscreenAdShowListener(adFormatType, listener),
        )
    }

    /**
     * Mirrors loadInterstitialAd with the rewarded factory and format; in official mode the bid
     * token result is logged before branching.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener,
    ) {
        setPrivacy(parameters, activity)

        val adFormatType = AdFormatType.REWARDED
        val adUnitId = parameters.thirdPartyAdPlacementId

        Moloco.createRewardedInterstitial(adUnitId) { molocoAd, createAdErr ->
            if (molocoAd == null) {
                listener.onRewardedAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            } else if (officialMode) {
                Moloco.getBidToken { bidToken, bidTokenError ->
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Fetched bidToken with error: $bidTokenError")
                    if (bidTokenError != null) {
                        listener.onRewardedAdLoadFailed(bidTokenError.toMaxErrorCode())
                    } else {
                        fullscreenAdAdapter.load(
                            adUnitId = adUnitId,
                            adFormat = adFormatType,
                            activity = activity,
                            fullscreenAd = molocoAd,
                            adLoadListener = createFullscreenAdLoadListener(adFormatType, listener),
                            mediationType = MediationType.MAX_OFFICIAL,
                            bidToken = bidToken,
                        )
                    }
                }
            } else {
                fullscreenAdAdapter.load(
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    activity = activity,
                    fullscreenAd = molocoAd,
                    adLoadListener = createFullscreenAdLoadListener(adFormatType, listener),
                    mediationType = MediationType.CUSTOM_MAX,
                )
            }
        }
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener,
    ) {
        val adFormatType = AdFormatType.REWARDED

        // configureReward must run first. The reward value is read when it is passed as an
        // argument below, so the show listener keeps the value it has at that moment; moving this
        // call after show would capture the earlier value.
        configureReward(parameters)

        fullscreenAdAdapter.show(
            adFormat = adFormatType,
            adShowListener = createFullscreenAdShowListener(adFormatType, listener, reward),
        )
    }

    /**
     * Dispatches on the listener's runtime type. The interstitial check comes first, so a listener
     * implementing both interfaces gets interstitial calls. Any other type only logs an error, and
     * MAX hears nothing.
     */
    private fun createFullscreenAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener,
    ) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} successfully loaded")
            when (listener) {
                is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoaded()
                is MaxRewardedAdapterListener -> listener.onRewardedAdLoaded()
                else -> MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", UnexpectedListenerThrowable(listener), true)
            }
        }
        override fun onAdLoadFailed(error: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Failed to load with error: $error")
            when (listener) {
                is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoadFailed(error.errorType.toMaxErrorCode())
                is MaxRewardedAdapterListener -> listener.onRewardedAdLoadFailed(error.errorType.toMaxErrorCode())
                else -> MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", UnexpectedListenerThrowable(listener), true)
            }
        }
    }

    /**
     * maxReward defaults to null, which is what the interstitial show path gets; only
     * showRewardedAd passes a reward.
     */
    private fun createFullscreenAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener,
        maxReward: MaxReward? = null,
    ) = object : RewardedInterstitialAdShowListener {
        override fun onAdShowSuccess(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            when (listener) {
                is MaxInterstitialAdapterListener -> listener.onInterstitialAdDisplayed()
                is MaxRewardedAdapterListener -> listener.onRewardedAdDisplayed()
                else -> logError(UnexpectedListenerThrowable(listener))
            }
        }
        // Both listener types receive MaxAdapterError.AD_DISPLAY_FAILED whatever the Moloco
        // error's type.
        override fun onAdShowFailed(error: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            when (listener) {
                is MaxInterstitialAdapterListener -> {
                    listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
                }
                is MaxRewardedAdapterListener -> {
                    listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
                }
                else -> logError(UnexpectedListenerThrowable(listener))
            }
        }
        override fun onAdHidden(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            when (listener) {
                is MaxInterstitialAdapterListener -> listener.onInterstitialAdHidden()
                is MaxRewardedAdapterListener -> listener.onRewardedAdHidden()
                else -> logError(UnexpectedListenerThrowable(listener))
            }
        }
        override fun onAdClicked(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            when (listener) {
                is MaxInterstitialAdapterListener -> listener.onInterstitialAdClicked()
                is MaxRewardedAdapterListener -> listener.onRewardedAdClicked()
                else -> logError(UnexpectedListenerThrowable(listener))
            }
        }
        // Only a rewarded listener is granted the reward captured at show time; an interstitial
        // listener arriving here is logged as unexpected.
        override fun onUserRewarded(ad: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            when (listener) {
                is MaxRewardedAdapterListener -> listener.onUserRewarded(maxReward)
                else -> logError(UnexpectedListenerThrowable(listener))
            }
        }
        // Video start and completion raise no MAX callback; the reward reaches MAX through
        // onUserRewarded.
        override fun onRewardedVideoStarted(ad: MolocoAd) {}
        override fun onRewardedVideoCompleted(ad: MolocoAd) {}

        private fun logError(throwable: Throwable) {
            MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", throwable, true)
        }
    }

    /**
     * Chosen from the server's template string in loadNativeAd; it selects the Moloco format and
     * the media view image.
     */
    private enum class NativeAdTemplate {
        SMALL,
        MEDIUM
    }

    /**
     * Joins a Moloco native ad to MAX: the builder supplies the assets, and Moloco interaction
     * callbacks become MAX displayed and clicked calls on maxListener.
     */
    private class MolocoMaxNativeAd(
        private val molocoNativeAd: NativeAdForMediation,
        maxBuilder: MaxNativeAd.Builder,
        private val maxListener: MaxNativeAdAdapterListener,
    ) : MaxNativeAd(maxBuilder), NativeAdForMediation.InteractionListener {

        init {
            molocoNativeAd.setInteractionListener(this)
        }

        override fun onImpressionHandled() {
            maxListener.onNativeAdDisplayed(null)
        }

        override fun onGeneralClickHandled() {
            maxListener.onNativeAdClicked(null)
        }

        /**
         * Every non-null view that MAX marks clickable forwards taps to the Moloco general click
         * handler; the container is not used, and the method always returns true.
         */
        override fun prepareForInteraction(clickableViews: List<View?>, container: ViewGroup): Boolean {
            // Make click listener for each element
            clickableViews.filterNotNull().forEach { view ->
                view.setOnClickListener {
                    molocoNativeAd.handleGeneralAdClick()
                }
            }

            return true
        }
    }

}

/**
 * Named like a constructor but is a function. The Throwable is built around the listener's string
 * form and is only passed to the logger, never thrown.
 */
private fun UnexpectedListenerThrowable(
    listener: Any?
): Throwable = Throwable("Unexpected listener type: $listener")

/**
 * Maps a Moloco error code onto a MAX error type, then builds a MaxAdapterError with the MAX code
 * and message plus Moloco's own code and description as the third-party fields. For example,
 * errorCode 2000 becomes NO_FILL with 2000 kept as the third-party code; an unlisted code such as
 * 9999 becomes UNSPECIFIED.
 */
private fun MolocoAdError.ErrorType.toMaxErrorCode() = when (errorCode) {
    // Several Moloco codes can share one MAX type, as 1002 and 4000 do here and 3000 and 3003 do
    // below.
    1002, 4000 -> MaxAdapterError.INVALID_CONFIGURATION
    2000 -> MaxAdapterError.NO_FILL
    2001 -> MaxAdapterError.NOT_INITIALIZED
    2003 -> MaxAdapterError.TIMEOUT
    2004 -> MaxAdapterError.INVALID_LOAD_STATE
    2005 -> MaxAdapterError.SERVER_ERROR
    3000, 3003 -> MaxAdapterError.AD_DISPLAY_FAILED
    3001 -> MaxAdapterError.AD_NOT_READY
    3002 -> MaxAdapterError.BAD_REQUEST
    3004 -> MaxAdapterError.WEBVIEW_ERROR
    else -> MaxAdapterError.UNSPECIFIED
}.let { maxErrorType ->
    MaxAdapterError(
        maxErrorType.errorCode,
        maxErrorType.errorMessage,
        errorCode,
        description,
    )
}
