/*
 * Wraps a bid-driven native ad for mediation. load passes the bid response JSON to AdLoad, which
 * calls recreateXenossNativeAd to build a renderer NativeAd and a show tracker from the bid.
 * Mediation code then reads text, rating and image URIs from the ad's prepared assets, gets a
 * video view that is built on first read, and reports impressions and clicks, which go to the
 * renderer, the interaction listener and the tracker. Per-ad state is replaced on each new bid and
 * released by destroy; calls made before an ad exists see null state and do nothing or return
 * null.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.publisher.BUrlData
import com.moloco.sdk.internal.publisher.BannerAdShowListenerTracker
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideMainImage
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideCTAText
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideDescription
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideIcon
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideRating
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideSponsored
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideTitle
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class NativeAdForMediationImpl(
    private val activity: Activity,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val audioService: AudioService,
    private val adUnitId: String,
    private val externalLinkHandler: ExternalLinkHandler,
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
) : NativeAdForMediation {

    // Coroutine scope for loading ad.
    private val adLoadScope: CoroutineScope = MainScope()

    // AdLoad instance to manage the ad loading process
    private val adLoader = com.moloco.sdk.internal.publisher.AdLoad(
        adLoadScope,
        adUnitId,
        ::recreateXenossNativeAd
    )

    /**
     * Delegates to the loader's property, so each read reflects the loader's current state rather
     * than a stored copy.
     */
    override val isLoaded: Boolean by adLoader::isLoaded

    override var interactionListener: NativeAdForMediation.InteractionListener? = null

    // The following properties are set during the recreation of the Xenoss NativeAd and cleared when it is destroyed.
    private var nativeAdScope: CoroutineScope? = null
    private var nativeAd: com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd? = null
    private var adShowListenerTracker: BannerAdShowListener? = null
    private var sdkEvents: SdkEvents? = null
    private var bUrlData: BUrlData? = null
    private var _video: VideoContainer? = null
    private var vastAdController: AdController? = null

    /**
     * Load bid payload into the ad renderer.
     *
     * This method is called after a successful bid response to recreate the native ad with the provided bid.
     * It sets up the necessary components for rendering the ad, including the NativeAd instance and tracking mechanisms.
     */
    private fun recreateXenossNativeAd(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad {
        // Tears down the previous ad's video, scope and tracking data first, so an earlier video
        // controller and the coroutines of its scope do not outlive the ad being replaced.
        destroyAd()
        val scope = MainScope()
        nativeAdScope = scope
        // Captured as a local so the replacement lambda below always substitutes this bid's price,
        // even after later bids change the fields.
        val price = bid.price
        val ad = com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd(
            activity = activity,
            adMarkup = bid.adm,
            scope = scope,
            externalLinkHandler = externalLinkHandler,
            replaceAuctionWinningPrice = { it.substituteAuctionPrice(price) }
        )
        nativeAd = ad
        sdkEvents = bid.ext?.sdkEvents
        // Win-notice data exists only when the bid carries a burl; otherwise the tracker's
        // supplier yields null.
        bUrlData = if (bid.burl != null) BUrlData(bid.burl, bid.price) else null
        // The suppliers read the sdkEvents and bUrlData fields when an event fires, so the tracker
        // uses whatever the current bid set.
        adShowListenerTracker = BannerAdShowListenerTracker(
            null,
            appLifecycleTrackerService,
            customUserEventBuilderService,
            { sdkEvents },
            { bUrlData }
        )
        return ad
    }

    private fun handleVideoViewClick() {
        handleAssetClick(clickedAssetId = NATIVE_AD_VIDEO_ID)
    }

    private fun handleAssetClick(clickedAssetId: Int?) {
        // Listener and tracker are notified only when the renderer reports it handled the click;
        // with no ad loaded the safe call yields null, which is not true, so nothing fires. A null
        // asset id stands for a general ad click.
        if (nativeAd?.handleAssetClick(clickedAssetId) == true) {
            interactionListener?.onGeneralClickHandled()
            adShowListenerTracker?.onAdClicked(createAdInfo(adUnitId))
        }
    }

    private fun destroyVideo() {
        // Both the view's compose content and the controller are released and cleared, so the next
        // read of video builds fresh ones.
        _video?.destroyUnderlyingVideoComposeView()
        _video = null
        vastAdController?.destroy()
        vastAdController = null
    }

    private fun destroyAd() {
        destroyVideo()
        // Cancelling this scope stops work the NativeAd launched in it; the scope was created per
        // ad in recreateXenossNativeAd.
        nativeAdScope?.cancel()
        nativeAdScope = null
        nativeAd = null
        adShowListenerTracker = null
        sdkEvents = null
        bUrlData = null
    }

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        adLoader.load(bidResponseJson, listener)
    }

    override fun handleImpression() {
        // The renderer records the impression first, then the mediation listener and the show
        // tracker are told, each skipped if null.
        nativeAd?.trackImpression()
        interactionListener?.onImpressionHandled()
        adShowListenerTracker?.onAdShowSuccess(createAdInfo(adUnitId))
    }

    override fun handleGeneralAdClick() {
        handleAssetClick(null)
    }

    override fun handleIconClick() {
        handleAssetClick(clickedAssetId = NATIVE_AD_ICON_ID)
    }

    override fun handleMainImageClick() {
        handleAssetClick(clickedAssetId = NATIVE_AD_MAIN_IMAGE_ID)
    }

    override val title: String?
        get() {
            // The provider is given an empty lambda and only the text of its result is used; null
            // when no ad, no prepared assets or no title asset exists.
            return nativeAd?.preparedAssets?.provideTitle {}?.text
        }

    override val description: String?
        get() {
            return nativeAd?.preparedAssets?.provideDescription {}?.text
        }

    override val sponsorText: String?
        get() {
            return nativeAd?.preparedAssets?.provideSponsored {}?.text
        }

    override val callToActionText: String?
        get() {
            return nativeAd?.preparedAssets?.provideCTAText {}?.text
        }

    override val rating: Float?
        get() {
            // Returns the star value of the rating asset, or null under the same conditions as the
            // text getters.
            return nativeAd?.preparedAssets?.provideRating {}?.stars
        }

    override val iconUri: String?
        get() {
            return nativeAd?.preparedAssets?.provideIcon {}?.uri
        }

    override val mainImageUri: String?
        get() {
            return nativeAd?.preparedAssets?.provideMainImage {}?.uri
        }

    override val video: View?
        get() {
            // The first successful read builds and caches the view, and later reads return the
            // same instance until destroyVideo clears it. When there is no ad or no video under
            // NATIVE_AD_VIDEO_ID, null is returned and nothing is cached, so the next read tries
            // again.
            return _video ?: run {
                val vastAd =
                    nativeAd?.preparedAssets?.videos?.get(NATIVE_AD_VIDEO_ID)?.vastAd
                        ?: return null
                // The mute flag is sampled from the audio service once, when the controller is
                // built, and playback is started right away through show.
                vastAdController = AdController(
                    vastAd,
                    externalLinkHandler,
                    activity,
                    customUserEventBuilderService,
                    audioService.isMediaVolumeOnMute(),
                    false,
                    0,
                    0,
                    0,
                    false,
                    false
                ).also {
                    it.show()
                }

                // Taps on the container go to handleVideoViewClick, which reports them as a click
                // on the video asset id.
                return VideoContainer(
                    context = activity,
                    videoController = vastAdController!!,
                    ::handleVideoViewClick
                ).also {
                    _video = it
                }
            }
        }

    override fun destroy() {
        // The load scope is cancelled before per-ad state is released, so load work running in
        // that scope is stopped first; the instance is not reloaded after this.
        adLoadScope.cancel()
        destroyAd()
        interactionListener = null
    }

    companion object {
        /**
         * Asset ids passed to the renderer's click handling; the video id also keys the lookup in
         * the prepared videos map.
         */
        private const val NATIVE_AD_ICON_ID = 0
        private const val NATIVE_AD_MAIN_IMAGE_ID = 1
        private const val NATIVE_AD_VIDEO_ID = 3
    }
}
