/*
 * Models an OpenRTB native ad and the view contract around it. NativeAd loads through OnceAdLoad
 * with a block that fills the price macros and parses the markup. The block then stores the parsed
 * response, puts every image into the media cache and loads every video's VAST. Only when all of
 * these succeed does it publish preparedAssets and report the ad as loaded. After that,
 * trackImpression, handleAssetClick and handlePrivacyClick all work from the stored response.
 * NativeBanner hands its arguments to NativeBannerImpl, which builds the view from the prepared
 * assets through a NativeAdViewProvider.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.MediaCacheRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.OnceAdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeOrtbResponse
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.parseNativeOrtbResponse
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.loadVast
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeBannerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds the view of a native ad from its prepared assets.
 */
interface NativeAdViewProvider {
    /**
     * Null when a required asset is missing.
     */
    fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (Int?) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (Int?) -> Unit,
    ): View?

    fun destroy()
}

/**
 * An OpenRTB native ad ([adMarkup], the native response JSON): loading parses it, fetches its
 * images into the media cache and loads its video's VAST; [preparedAssets] are then ready.
 * [replaceAuctionWinningPrice] fills the price macros of the markup before it is parsed.
 */
class NativeAd internal constructor(
    private val activity: Activity,
    private val adMarkup: String,
    private val scope: CoroutineScope,
    private val externalLinkHandler: ExternalLinkHandler,
    private val replaceAuctionWinningPrice: (String) -> String,
    private val mediaCacheRepository: MediaCacheRepository = MediaCacheRepository(),
) : AdLoad {
    /**
     * The block's result is the load outcome: true only when prepare returns assets, which are
     * stored in preparedAssets before true is returned.
     */
    private val adLoad = OnceAdLoad(scope) { prepare()?.also { preparedAssets = it } != null }
    override val isLoaded: StateFlow<Boolean> = adLoad.isLoaded

    /**
     * Null until a load succeeds, and still null after a failed load.
     */
    var preparedAssets: PreparedNativeAssets? = null
        private set

    /**
     * Set as soon as the markup parses, before images and videos are fetched. The tracking and
     * click methods check this field, not preparedAssets.
     */
    private var response: NativeOrtbResponse? = null
    /**
     * Flipped by the first trackImpression call that finds a response; later calls send nothing.
     */
    private var impressionTracked = false

    /** True when the ad has a privacy (AdChoices) link to show. */
    val privacyButtonRequired: Boolean get() = response?.privacyUrl != null

    override fun load(timeout: Duration, listener: AdLoad.Listener?) = adLoad.load(timeout, listener)

    private suspend fun prepare(): PreparedNativeAssets? {
        // Price macros are replaced before parsing, so any macros in the trackers and links
        // already carry the price. Markup that does not parse fails the load.
        val parsed = parseNativeOrtbResponse(replaceAuctionWinningPrice(adMarkup)) ?: return null
        response = parsed
        // The return inside mapNotNull exits prepare itself with null. One image that does not
        // come back as a cached File therefore fails the whole load rather than being dropped.
        val images = parsed.images.mapNotNull { image ->
            val file = mediaCacheRepository.getMediaFile(image.url) as? MediaCacheRepository.Result.File ?: return null
            // The cached file is passed on as a file: URI string.
            PreparedNativeAsset.Image(image.id, image.link, file.file.toURI().toString(), image.width, image.height)
        }
        // Videos follow the same rule: one VAST tag whose load is not a Success fails the whole
        // load.
        val videos = parsed.videos.map { video ->
            val ad = loadVast(video.vastTag, activity) as? Result.Success ?: return null
            PreparedNativeAsset.Video(video.id, video.link, ad.value)
        }
        // Each asset group is keyed by asset id. When ids repeat, associateBy keeps the last asset
        // with that id.
        return PreparedNativeAssets(
            titles = parsed.titles.associateBy { it.id },
            images = images.associateBy { it.id },
            videos = videos.associateBy { it.id },
            data = parsed.data.associateBy { it.id },
        )
    }

    /**
     * Sends the impression trackers, once.
     */
    fun trackImpression() {
        // With no response yet (not loaded, or the markup failed to parse), nothing is sent and
        // the once guard stays unused.
        val response = response ?: return
        if (impressionTracked) return
        // The flag is set before tracking, so the impression is never sent twice, even if sending
        // fails.
        impressionTracked = true
        tracker.track(response.impressionTrackers)
    }

    /**
     * A click on asset [assetId] (null: on the ad): opens its link (the asset's, else the ad's) and
     * sends the click trackers. False when there is nothing to open.
     */
    fun handleAssetClick(assetId: Int?): Boolean {
        val response = response ?: return false
        // The id is looked up in titles, then images, videos and data, and the first match wins. A
        // null id, or an id with no asset, falls back to the ad's link.
        val asset = preparedAssets?.let { assets ->
            assetId?.let { assets.titles[it] ?: assets.images[it] ?: assets.videos[it] ?: assets.data[it] }
        }
        // For example, clicking an image with no link of its own opens the ad-level link. With
        // neither link, nothing opens and no tracker fires.
        val url = asset?.link ?: response.link ?: return false
        // Trackers fire only when the link handler reports that it opened the URL.
        if (!externalLinkHandler(url)) return false
        // The ad-level click trackers always go, plus the asset's own when assetClickTrackers has
        // an entry for that id.
        tracker.track(response.clickTrackers + (response.assetClickTrackers[assetId] ?: emptyList()))
        return true
    }

    fun handlePrivacyClick() {
        // The handler's result is ignored, and a privacy click sends no tracker.
        response?.privacyUrl?.let { externalLinkHandler(it) }
    }

    /**
     * Created on the first impression or click and shared by both paths.
     */
    private val tracker by lazy { VastTracker() }
}

/**
 * A native banner: the native ad of [bidResponseJson] in the view [nativeAdViewProvider] builds.
 */
internal fun NativeBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    bidResponseJson: String,
    nativeAdViewProvider: NativeAdViewProvider,
    externalLinkHandler: ExternalLinkHandler,
    bidResponseJsonTransformation: (String) -> String,
): Banner<NativeAdShowListener> = NativeBannerImpl(
    activity,
    customUserEventBuilderService,
    bidResponseJson,
    nativeAdViewProvider,
    externalLinkHandler,
    bidResponseJsonTransformation,
)
