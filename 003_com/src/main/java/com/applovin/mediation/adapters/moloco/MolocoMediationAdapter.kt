/*
 * Connects AppLovin MAX's banner, leader, interstitial, rewarded and native adapter interfaces to
 * the Moloco SDK. MAX calls initialize first; each load method then applies privacy flags, asks
 * Moloco to create an ad object, fetches a bid token when officialMode is set, and hands the
 * object to one of three lazily built Moloco helper adapters. Listener objects built here turn
 * Moloco's load and show callbacks into the matching MAX listener calls, with Moloco error types
 * mapped through toMaxErrorCode. Interstitial and rewarded ads share one fullscreen helper, and
 * their show calls pass no ad object, so showing relies on what that helper kept from the earlier
 * load. officialMode decides the mediator type, the source of the privacy flags, whether a bid
 * token is fetched, and which display manager string the helpers get.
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
 * One instance fills all four MAX adapter roles. Its banner, native and fullscreen helpers belong
 * to the instance, while the Moloco initialization flag lives in the companion and is shared by
 * every instance in the process.
 */
class MolocoMediationAdapter(applovinSdk: AppLovinSdk) : MediationAdapterBase(applovinSdk),
    MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter,
    MaxNativeAdAdapter {

    companion object {
        const val TAG = "ApplovinAdapter"
        /**
         * Set as the tag of the native media view in prepareMaxNativeAdBuilder, so the view can be
         * found by tag later.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        const val MEDIA_VIEW_TAG = "native_ad_media_view"

        /**
         * Display manager string the helpers get when officialMode is false.
         */
        private const val DISPLAY_MANAGER: String = "MOLOCO_SDK_MAX"
        /**
         * Read once, when the companion is first initialized, and passed unchanged to every helper
         * adapter.
         */
        private val SDK_VERSION: String = Version.getApplovinSdkVersion()
        /**
         * Set only after Moloco reports SUCCESS and never cleared in this class, so later
         * initialize calls on any instance report success at once without calling Moloco again.
         */
        private val isMolocoSdkInitialized = AtomicBoolean(false)

        /**
         * Builds a Throwable that is never thrown; it only carries the listener's description into
         * the error log when a fullscreen listener is neither the interstitial nor the rewarded
         * type.
         */
        private fun UnexpectedListenerThrowable(listener: Any?): Throwable {
            return Throwable("Unexpected listener type: $listener")
        }

        /**
         * Maps a Moloco error type to a MAX error by its numeric code. Some MAX types cover two
         * Moloco codes, and any code not listed falls to UNSPECIFIED.
         */
        internal fun toMaxErrorCode(molocoAdError: MolocoAdError.ErrorType): MaxAdapterError {
            val maxErrorType: MaxAdapterError = when (molocoAdError.errorCode) {
                1002,
                4000 -> MaxAdapterError.INVALID_CONFIGURATION
                2000 -> MaxAdapterError.NO_FILL
                2001 -> MaxAdapterError.NOT_INITIALIZED
                2003 -> MaxAdapterError.TIMEOUT
                2004 -> MaxAdapterError.INVALID_LOAD_STATE
                2005 -> MaxAdapterError.SERVER_ERROR
                3000,
                3003 -> MaxAdapterError.AD_DISPLAY_FAILED
                3001 -> MaxAdapterError.AD_NOT_READY
                3002 -> MaxAdapterError.BAD_REQUEST
                3004 -> MaxAdapterError.WEBVIEW_ERROR
                else -> MaxAdapterError.UNSPECIFIED
            }
            // MAX's code and message are the primary values, and Moloco's own code and description
            // ride along as the mediated error. For example, code 2000 yields NO_FILL's code and
            // message, with 2000 and Moloco's description attached.
            return MaxAdapterError(
                maxErrorType.errorCode,
                maxErrorType.errorMessage,
                molocoAdError.errorCode,
                molocoAdError.description,
            )
        }
    }

    /**
     * Passed into each helper adapter, so helper and adapter logs all go under TAG.
     */
    internal val logger = AdapterLogger(TAG, false)
    /**
     * Mutable after construction. It is read at call time by initialize, setPrivacy and every load
     * path, but only once by each lazy helper, through displayManager.
     */
    internal var officialMode: Boolean = false

    /**
     * Read when each ad adapter below is first used, so an officialMode set after construction
     * reaches them.
     */
    private val displayManager get() = if (officialMode) {
        "applovin_mediation"
    } else {
        DISPLAY_MANAGER
    }

    /**
     * Read once at construction and may be null; it is passed as is to each helper.
     */
    private val userId: String? = applovinSdk.userIdentifier

    /**
     * Each helper is built on first access, whether that is a load or onDestroy.
     */
    private val bannerAdAdapter by lazy { ApplovinBannerAdAdapter(
        logger,
        userId,
        displayManager,
        SDK_VERSION,
    ) }
    private val nativeAdAdapter by lazy { ApplovinNativeAdAdapter(
        logger,
        userId,
        displayManager,
        SDK_VERSION,
    ) }
    /**
     * Internal, so it can be reached from outside the class in the same module. One helper serves
     * both interstitial and rewarded loads and shows.
     */
    internal val fullscreenAdAdapter by lazy { ApplovinFullscreenAdAdapter(
        logger,
        userId,
        displayManager,
        SDK_VERSION,
    ) }

    /**
     * Reports completion through onCompletionListener, either at once when the shared flag is
     * already set or later from Moloco's initialization callback.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener,
    ) {
        logger.log("Initializing adapter, isOfficial: $officialMode")

        // A local function, so the early-return path and the success callback report the same
        // INITIALIZED_SUCCESS status with a null message.
        fun notifySdkIsInitialized() {
            onCompletionListener.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                null,
            )
        }

        // This check and the later set are separate steps, so two calls made before the first
        // success both reach Moloco.initialize.
        if (isMolocoSdkInitialized.get()) {
            notifySdkIsInitialized()
            return
        }

        val serverParameters = parameters.serverParameters
        logger.log("Initialization start, server params: $serverParameters")

        // A missing app_id yields null, which is passed to Moloco as is.
        val appKey = serverParameters.getString("app_id", null)
        // The mediator tag sent with initialization follows officialMode as it stands at this
        // call.
        val mediator = if (officialMode) {
            MediationType.MAX_OFFICIAL.mediator
        } else {
            MediationType.CUSTOM_MAX.mediator
        }

        Moloco.initialize(
            MolocoInitParams(
                activity,
                appKey,
                MediationInfo(mediator),
            ),
        ) { initStatus ->
            val message = initStatus.description
            if (initStatus.initialization == Initialization.SUCCESS) {
                logger.log("Initialization success. $message")
                // The flag is set only on success, so after a failure the next initialize call
                // tries Moloco again instead of returning early.
                isMolocoSdkInitialized.set(true)
                notifySdkIsInitialized()
            } else {
                logger.log("Initialization failed. $message")
                // On failure, Moloco's status description becomes the MAX failure message.
                onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                    message,
                )
            }
        }
    }

    /**
     * A literal string; nothing here reads it from the linked Moloco SDK.
     */
    override fun getSdkVersion(): String {
        return "3.7.0"
    }

    override fun getAdapterVersion(): String {
        return "3.7.0.0"
    }

    /**
     * Releases all three ad adapters together, whichever formats this instance actually loaded.
     */
    override fun onDestroy() {
        // Touching each lazy property here builds any helper not yet used, only so it can be
        // destroyed.
        bannerAdAdapter.destroy()
        nativeAdAdapter.destroy()
        fullscreenAdAdapter.destroy()
    }

    /**
     * In official mode, consent and do-not-sell come from AppLovin's global settings for the
     * context; otherwise they come from the flags in this response's parameters. They are applied
     * through the static MolocoPrivacy call rather than per ad.
     */
    private fun setPrivacy(parameters: MaxAdapterResponseParameters, context: Context) {
        val isUserConsent = if (officialMode) {
            AppLovinPrivacySettings.hasUserConsent(context)
        } else {
            parameters.hasUserConsent()
        }
        val isDoNotSell = if (officialMode) {
            AppLovinPrivacySettings.isDoNotSell(context)
        } else {
            parameters.isDoNotSell()
        }
        logger.log(
            "[AppLovinAdapter] Setting privacy settings: " +
                "isUserConsent: $isUserConsent, isDoNotSell: $isDoNotSell",
        )

        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                isUserConsent = isUserConsent,
                isDoNotSell = isDoNotSell,
            ),
        )
    }

    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener,
    ) {
        // Privacy goes to Moloco before the banner is created or loaded.
        setPrivacy(parameters, activity)
        // The format type stays BANNER for leaders too; only the create call differs.
        val adFormatType = AdFormatType.BANNER
        val adUnitId = parameters.thirdPartyAdPlacementId

        // Only LEADER and BANNER create an ad. Any other format, such as MREC, passes null to
        // loadBannerAd and fails there with SDK_INVALID_CONFIGURATION.
        when (adFormat) {
            MaxAdFormat.LEADER -> {
                // The create callback's second argument is ignored; a null banner is handled in
                // loadBannerAd.
                Moloco.createBannerTablet(
                    adUnitId = adUnitId,
                ) { bannerAd, _ ->
                    loadBannerAd(bannerAd, adUnitId, adFormatType, activity, listener)
                }
            }

            MaxAdFormat.BANNER -> {
                Moloco.createBanner(
                    adUnitId = adUnitId,
                ) { bannerAd, _ ->
                    loadBannerAd(bannerAd, adUnitId, adFormatType, activity, listener)
                }
            }

            else -> {
                loadBannerAd(null, adUnitId, adFormatType, activity, listener)
            }
        }
    }

    /**
     * Routes a created banner to the helper. A null banner fails at once, and in official mode a
     * bid token is fetched first and then passed with MAX_OFFICIAL.
     */
    private fun loadBannerAd(
        bannerAd: Banner?,
        adUnitId: String,
        adFormatType: AdFormatType,
        activity: Activity,
        listener: MaxAdViewAdapterListener,
    ) {
        when {
            bannerAd == null -> listener.onAdViewAdLoadFailed(
                toMaxErrorCode(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION),
            )

            officialMode -> {
                logger.log("${adFormatType.toTitlecase()} Official adapter, loading bidToken")
                // A token error ends the request through the MAX load-failed callback, and
                // loadAndShow is not called.
                Moloco.getBidToken(activity) { token, error ->
                    logger.log("${adFormatType.toTitlecase()} Fetched bidToken with error: $error")
                    if (error != null) {
                        listener.onAdViewAdLoadFailed(toMaxErrorCode(error))
                        return@getBidToken
                    }
                    // loadAndShow takes both listeners together, so the show listener is wired
                    // before the load result is known.
                    bannerAdAdapter.loadAndShow(
                        adUnitId,
                        adFormatType,
                        bannerAd,
                        activity,
                        createAdViewAdLoadListener(adFormatType, listener, bannerAd),
                        createAdViewAdShowListener(adFormatType, listener),
                        MediationType.MAX_OFFICIAL,
                        token,
                    )
                }
            }

            else -> bannerAdAdapter.loadAndShow(
                adUnitId,
                adFormatType,
                bannerAd,
                activity,
                createAdViewAdLoadListener(adFormatType, listener, bannerAd),
                createAdViewAdShowListener(adFormatType, listener),
                MediationType.CUSTOM_MAX,
            )
        }
    }

    /**
     * On success, the Banner object itself is handed to MAX as the ad view.
     */
    private fun createAdViewAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener,
        bannerAd: Banner,
    ): AdLoad.Listener =
        object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} successfully loaded")
                listener.onAdViewAdLoaded(bannerAd)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                logger.log("${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError")
                // Example: a Moloco error with code 2003 reaches MAX as TIMEOUT, with 2003
                // attached.
                listener.onAdViewAdLoadFailed(toMaxErrorCode(molocoAdError.errorType))
            }
        }

    /**
     * Each Moloco banner show event is forwarded one to one to the MAX ad view listener, and
     * Moloco's show error is mapped the same way as a load error.
     */
    private fun createAdViewAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdViewAdapterListener,
    ): BannerAdShowListener =
        object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                listener.onAdViewAdDisplayed()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                logger.log("${adFormatType.toTitlecase()} ")
                listener.onAdViewAdDisplayFailed(toMaxErrorCode(molocoAdError.errorType))
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                listener.onAdViewAdHidden()
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                listener.onAdViewAdClicked()
            }
        }

    /**
     * Loads a native ad whose template is picked from the "template" server parameter. In official
     * mode a bid token is fetched first.
     */
    override fun loadNativeAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxNativeAdAdapterListener,
    ) {
        // A missing key yields an empty string, which matches neither template and fails below.
        val templateName = BundleUtils.getString("template", "", parameters.serverParameters)

        val template: NativeAdTemplate
        // The match is a case-insensitive substring check, and "small" is checked first.
        // "Medium_Template" gives MEDIUM; a name holding both words gives SMALL.
        if (templateName.contains("small", ignoreCase = true)) {
            template = NativeAdTemplate.SMALL
        } else if (templateName.contains("medium", ignoreCase = true)) {
            template = NativeAdTemplate.MEDIUM
        } else {
            logger.log("Native ad invalid template $templateName")
            listener.onNativeAdLoadFailed(toMaxErrorCode(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION))
            return
        }
        // Privacy is applied only once the template is valid, so a bad template leaves Moloco's
        // privacy settings untouched.
        setPrivacy(parameters, activity)

        val adFormatType = if (template == NativeAdTemplate.SMALL)
            AdFormatType.NATIVE_SMALL_IMAGE
        else
            AdFormatType.NATIVE_MEDIUM_IMAGE
        val adUnitId = parameters.thirdPartyAdPlacementId

        // nativeAdError is ignored, and a null ad is reported as SDK_INVALID_CONFIGURATION.
        Moloco.createNativeAd(adUnitId) { nativeAd, nativeAdError ->
            // Native ad creation success check
            if (nativeAd == null) {
                listener.onNativeAdLoadFailed(toMaxErrorCode(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION))
            } else if (officialMode) {
                Moloco.getBidToken(activity) { bidToken, bidTokenError ->
                    if (bidTokenError != null) {
                        logger.log("${adFormatType.toTitlecase()} Fetched bidToken with error: $bidTokenError")
                        listener.onNativeAdLoadFailed(toMaxErrorCode(bidTokenError))
                    } else {
                        nativeAdAdapter.loadAndShow(
                            adUnitId,
                            adFormatType,
                            nativeAd,
                            activity,
                            createNativeAdLoadListener(activity, adFormatType, listener, template, nativeAd),
                            MediationType.MAX_OFFICIAL,
                            bidToken,
                        )
                    }
                }
            } else {
                nativeAdAdapter.loadAndShow(
                    adUnitId,
                    adFormatType,
                    nativeAd,
                    activity,
                    createNativeAdLoadListener(activity, adFormatType, listener, template, nativeAd),
                    MediationType.CUSTOM_MAX,
                )
            }
        }
    }

    /**
     * The success callback builds the MAX native ad only after Moloco reports a load, so the
     * builder reads fields that the load has filled in.
     */
    private fun createNativeAdLoadListener(
        context: Context,
        adFormatType: AdFormatType,
        listener: MaxNativeAdAdapterListener,
        template: NativeAdTemplate,
        nativeAd: NativeAdForMediation,
    ) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(ad: MolocoAd) {
            logger.log("${adFormatType.toTitlecase()} successfully loaded")

            val maxNativeAdBuilder = prepareMaxNativeAdBuilder(nativeAd, context, template)
            // Building the wrapper registers it as the Moloco interaction listener. Because this
            // comes before handleImpression, an impression callback from Moloco reaches MAX as
            // onNativeAdDisplayed.
            val maxNativeAd = MolocoMaxNativeAd(nativeAd, maxNativeAdBuilder, listener)
            listener.onNativeAdLoaded(maxNativeAd, null)

            // The impression is handled right after the loaded callback, not when MAX later
            // renders the view.
            nativeAd.handleImpression()
        }

        override fun onAdLoadFailed(error: MolocoAdError) {
            logger.log("${adFormatType.toTitlecase()} Failed to load with error: $error")
            listener.onNativeAdLoadFailed(toMaxErrorCode(error.errorType))
        }
    }

    /**
     * Copies each non-null text field into a MAX builder, adds an icon and a media view, and
     * returns the builder even when those steps throw.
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

        // A URI that fails to parse is logged, and the ad continues without an icon.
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

        try {
            // Moloco's video view is preferred. Otherwise an ImageView is built, from the main
            // image for MEDIUM or the icon for SMALL, and its click goes to the matching Moloco
            // handler.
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

            // If both the video and the image URI are null, mediaView stays null, the tag is
            // skipped, and null is passed to setMediaView.
            mediaView?.tag = MEDIA_VIEW_TAG
            nativeAdBuilder.setMediaView(mediaView)
        } catch (e: Exception) {
            MolocoLogger.error(msg = e.toString())
        }

        // Moloco's rating is widened to Double for MAX's star rating.
        nativeAd.rating?.let { nativeAdBuilder.setStarRating(it.toDouble()) }

        return nativeAdBuilder
    }

    /**
     * Returns null for a null URI or on any exception. The image is read through setImageURI on
     * the calling thread and scaled with FIT_CENTER, keeping its aspect ratio.
     */
    private fun imageViewFrom(context: Context, imageUri: String?, onClick: () -> Unit): ImageView? {
        return try {
            imageUri?.let {
                val imageView = ImageView(context)
                imageView.setImageURI(Uri.parse(imageUri))
                imageView.adjustViewBounds = true
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                // prepareForInteraction later replaces this click listener if MAX passes this view
                // among its clickable views.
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
     * Follows the same create, optional bid token, then load sequence as the banner path, but
     * through the shared fullscreen helper and with load only, no show.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener,
    ) {
        setPrivacy(parameters, activity)
        val adFormatType = AdFormatType.INTERSTITIAL
        val adUnitId = parameters.thirdPartyAdPlacementId

        Moloco.createInterstitial(
            adUnitId = adUnitId,
        ) { interstitialAd, _ ->
            if (interstitialAd == null) {
                listener.onInterstitialAdLoadFailed(
                    toMaxErrorCode(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION),
                )
            } else if (officialMode) {
                Moloco.getBidToken(activity) { token, error ->
                    if (error != null) {
                        listener.onInterstitialAdLoadFailed(toMaxErrorCode(error))
                        return@getBidToken
                    }
                    fullscreenAdAdapter.load(
                        adUnitId,
                        adFormatType,
                        activity,
                        interstitialAd,
                        createFullscreenAdLoadListener(adFormatType, listener),
                        MediationType.MAX_OFFICIAL,
                        token,
                    )
                }
            } else {
                fullscreenAdAdapter.load(
                    adUnitId,
                    adFormatType,
                    activity,
                    interstitialAd,
                    createFullscreenAdLoadListener(adFormatType, listener),
                    MediationType.CUSTOM_MAX,
                )
            }
        }
    }

    /**
     * parameters and activity are not read. The helper shows whatever it loaded last and reports
     * through the new listener.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener,
    ) {
        val adFormatType = AdFormatType.INTERSTITIAL

        fullscreenAdAdapter.show(
            adFormatType,
            createFullscreenAdShowListener(adFormatType, listener),
        )
    }

    /**
     * Same flow as loadInterstitialAd, but with REWARDED and a rewarded-interstitial ad from
     * Moloco.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener,
    ) {
        setPrivacy(parameters, activity)
        val adFormatType = AdFormatType.REWARDED
        val adUnitId = parameters.thirdPartyAdPlacementId

        Moloco.createRewardedInterstitial(
            adUnitId = adUnitId,
        ) { model, _ ->
            if (model == null) {
                listener.onRewardedAdLoadFailed(
                    toMaxErrorCode(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION),
                )
            } else if (officialMode) {
                Moloco.getBidToken(activity) { token, error ->
                    logger.log("${adFormatType.toTitlecase()} Fetched bidToken with error: $error")
                    if (error != null) {
                        listener.onRewardedAdLoadFailed(toMaxErrorCode(error))
                        return@getBidToken
                    }
                    fullscreenAdAdapter.load(
                        adUnitId,
                        adFormatType,
                        activity,
                        model,
                        createFullscreenAdLoadListener(adFormatType, listener),
                        MediationType.MAX_OFFICIAL,
                        token,
                    )
                }
            } else {
                fullscreenAdAdapter.load(
                    adUnitId,
                    adFormatType,
                    activity,
                    model,
                    createFullscreenAdLoadListener(adFormatType, listener),
                    MediationType.CUSTOM_MAX,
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

        // Runs before getReward, whose value is captured once into the show listener and handed to
        // onUserRewarded.
        configureReward(parameters)
        fullscreenAdAdapter.show(
            adFormatType,
            createFullscreenAdShowListener(adFormatType, listener, getReward()),
        )
    }

    /**
     * Internal so code elsewhere in the module can build it. The callback is chosen by the
     * listener's runtime type, with interstitial checked first; any other type is only logged, and
     * MAX gets no callback.
     */
    internal fun createFullscreenAdLoadListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener,
    ): AdLoad.Listener =
        object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} successfully loaded")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoaded()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdLoaded()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                logger.log("${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdLoadFailed(
                        toMaxErrorCode(molocoAdError.errorType),
                    )
                    is MaxRewardedAdapterListener -> listener.onRewardedAdLoadFailed(
                        toMaxErrorCode(molocoAdError.errorType),
                    )
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            private fun logError(throwable: Throwable) {
                MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", throwable, true)
            }
        }

    /**
     * maxReward stays null for interstitial shows. A show failure reports the fixed
     * AD_DISPLAY_FAILED, not a mapped Moloco error.
     */
    private fun createFullscreenAdShowListener(
        adFormatType: AdFormatType,
        listener: MaxAdapterListener,
        maxReward: MaxReward? = null,
    ): RewardedInterstitialAdShowListener =
        object : RewardedInterstitialAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdDisplayed()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdDisplayed()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                logger.log("${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdDisplayFailed(
                        MaxAdapterError.AD_DISPLAY_FAILED,
                    )
                    is MaxRewardedAdapterListener -> listener.onRewardedAdDisplayFailed(
                        MaxAdapterError.AD_DISPLAY_FAILED,
                    )
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdHidden()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdHidden()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxInterstitialAdapterListener -> listener.onInterstitialAdClicked()
                    is MaxRewardedAdapterListener -> listener.onRewardedAdClicked()
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
                // no-op
            }

            override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
                // no-op
            }

            // Only a rewarded listener can grant the reward; an interstitial listener reaching
            // here is logged as unexpected.
            override fun onUserRewarded(molocoAd: MolocoAd) {
                logger.log("${adFormatType.toTitlecase()} ")
                when (listener) {
                    is MaxRewardedAdapterListener -> listener.onUserRewarded(maxReward)
                    else -> logError(UnexpectedListenerThrowable(listener))
                }
            }

            private fun logError(throwable: Throwable) {
                MolocoLogger.error(TAG, "Unknown Fullscreen ad listener type.", throwable, true)
            }
        }

    /**
     * SMALL uses the icon as its media image and MEDIUM uses the main image, as chosen in
     * prepareMaxNativeAdBuilder.
     */
    private enum class NativeAdTemplate {
        SMALL,
        MEDIUM
    }

    /**
     * Wraps the MAX native ad built from the builder and relays Moloco's impression and click
     * callbacks to the MAX listener with null extra info.
     */
    private class MolocoMaxNativeAd(
        private val molocoNativeAd: NativeAdForMediation,
        maxBuilder: MaxNativeAd.Builder,
        private val maxListener: MaxNativeAdAdapterListener,
    ) : MaxNativeAd(maxBuilder), NativeAdForMediation.InteractionListener {

        init {
            // Assigning here replaces any interaction listener already set on this Moloco ad, so
            // only the latest wrapper gets callbacks.
            molocoNativeAd.interactionListener = this
        }

        override fun onImpressionHandled() {
            maxListener.onNativeAdDisplayed(null)
        }

        override fun onGeneralClickHandled() {
            maxListener.onNativeAdClicked(null)
        }

        /**
         * Null entries are skipped. Each remaining view's click listener is replaced by one that
         * sends a general ad click, including the media ImageView's own handler if it is passed
         * in. container is not used, and the result is always true.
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
