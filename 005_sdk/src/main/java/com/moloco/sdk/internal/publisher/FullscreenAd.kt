/*
 * Builds fullscreen ads that load a bid into a renderer ad and show it, passing renderer callbacks
 * on to the publisher's listener. A load hands the bid response to AdLoad, which calls
 * recreateXenossAd to tear down any earlier renderer ad and store the bid's player, SDK events and
 * burl data. The ad, listener and display-state job live in the shared FullscreenAdDataHolder
 * rather than in the class, so destroy has to clear them there. show reads the stored ad, rejects
 * it if it is not loaded or is already displaying, then starts a display-state job and shows with
 * options built from the stored player.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import com.moloco.sdk.internal.Constants
import com.moloco.sdk.internal.DefaultMolocoFullscreenAdAggregatedOptions
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.toFullscreenAggregatedOptions
import com.moloco.sdk.internal.toXenossDEC
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedFullscreenAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@Suppress("ktlint:standard:property-naming")
private val AdIsNotLoaded = "Ad is not loaded"

@Suppress("ktlint:standard:property-naming")
private val AdIsAlreadyDisplaying = "Ad is already displaying"

/**
 * Unlike the two private messages above, this one is visible outside the file; here it prefixes
 * the warning logged when the renderer reports a show error.
 */
const val AdRendererErrorOccurred = "Ad renderer error occurred"

private const val TAG = "FullscreenAd"

/**
 * A fullscreen ad of an ad unit: loads a bid with the renderer's fullscreen ad and shows it with the
 * options that the bid's player settings give.
 */
internal interface FullscreenAd<L : AdShowListener> : com.moloco.sdk.publisher.FullscreenAd<L> {
    val adUnitId: String
    val adFormatType: AdFormatType
    /**
     * Null until a load has created a renderer ad, and again after destroy clears it.
     */
    val creativeType: CreativeType?
    val sdkEvents: SdkEvents?
    val bUrlData: BUrlData?

    /**
     * Hears whether the VAST video was played to its end (false) or skipped (true).
     */
    fun setVastCompletionStatusListener(listener: ((skipped: Boolean) -> Unit)?)
}

/**
 * Returns FullscreenAdImpl with the given activity, format, event builder, ad unit, options
 * builder and holder.
 */
@Suppress("LongParameterList")
internal fun <L : AdShowListener> FullscreenAd(
    activity: Activity,
    adFormatType: AdFormatType,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    persistentHttpRequest: PersistentHttpRequest,
    generateAggregatedOptions: (Player?) -> AggregatedOptions,
    adDataHolder: FullscreenAdDataHolder<L>,
): FullscreenAd<L> = FullscreenAdImpl(
    activity, adFormatType, customUserEventBuilderService, adUnitId, generateAggregatedOptions, adDataHolder,
)

private class FullscreenAdImpl<L : AdShowListener>(
    private val activity: Activity,
    override val adFormatType: AdFormatType,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    override val adUnitId: String,
    private val generateAggregatedOptions: (Player?) -> AggregatedOptions,
    private val adDataHolder: FullscreenAdDataHolder<L>,
) : FullscreenAd<L> {
    private val scope = MainScope()
    // AdLoad gets recreateXenossAd as its factory, so every load builds a fresh renderer ad from
    // the parsed bid.
    private val adLoader = AdLoad(scope, adUnitId, ::recreateXenossAd)
    // Player settings of the last loaded bid; null when the bid has no ext or player, and then
    // generateAggregatedOptions receives null.
    private var player: Player? = null
    private var vastCompletionStatusListener: ((Boolean) -> Unit)? = null

    // These getters read through the holder, so they always reflect the most recent load.
    override val creativeType: CreativeType? get() = adDataHolder.ad?.creativeType
    override val sdkEvents: SdkEvents? get() = adDataHolder.sdkEvents
    override val bUrlData: BUrlData? get() = adDataHolder.bUrlData
    override val isLoaded: Boolean get() = adLoader.isLoaded

    private fun recreateXenossAd(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad {
        // The previous ad's display job and renderer are freed first, so the holder never points
        // at two ads.
        destroyAd()
        player = bid.ext?.player
        adDataHolder.sdkEvents = bid.ext?.sdkEvents
        // Set only when the bid carries a burl, paired with the bid's price; otherwise cleared to
        // null.
        adDataHolder.bUrlData = bid.burl?.let { BUrlData(it, bid.price) }
        // The player's dec is converted only when a player exists; otherwise the renderer gets
        // null.
        return AggregatedFullscreenAd(activity, customUserEventBuilderService, bid.adm, player?.dec?.toXenossDEC())
            .also { adDataHolder.ad = it }
    }

    override fun load(bidResponseJson: String, listener: com.moloco.sdk.publisher.AdLoad.Listener?) = adLoader.load(bidResponseJson, listener)

    override fun setVastCompletionStatusListener(listener: ((skipped: Boolean) -> Unit)?) {
        vastCompletionStatusListener = listener
    }

    override fun show(listener: L?) {
        val ad = adDataHolder.ad
        // Both checks are needed: the holder can hold an ad whose load has not finished, and a
        // destroyed ad leaves the holder empty.
        if (ad == null || !isLoaded) {
            MolocoLogger.warn(TAG, "$AdIsNotLoaded: $adUnitId")
            listener?.onAdShowFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED))
            return
        }
        // A second show while the ad is on screen is refused with ALREADY_DISPLAYING instead of
        // reaching the renderer.
        if (ad.isAdDisplaying().value) {
            MolocoLogger.warn(TAG, "$AdIsAlreadyDisplaying: $adUnitId")
            listener?.onAdShowFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING))
            return
        }
        adDataHolder.adShowListener = listener
        // Any earlier display-state job is cancelled before a new one starts, so only one job
        // reports display state to a listener.
        adDataHolder.adDisplayStateJob?.cancel()
        adDataHolder.adDisplayStateJob = scope.launch { notifyAdDisplayState(ad, listener, adDataHolder) }
        // Options are built at show time from the player stored by the last load.
        ad.show(generateAggregatedOptions(player), object : AggregatedAdShowListener {
            override fun onShowError() {
                MolocoLogger.warn(TAG, "$AdRendererErrorOccurred: $adUnitId")
                listener?.onAdShowFailed(MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR))
            }

            override fun onClick() {
                listener?.onAdClicked(createAdInfo(adUnitId))
            }

            override fun onVastCompletionStatus(skipped: Boolean) {
                // Skip status goes only to the listener set through
                // setVastCompletionStatusListener; if none is set, it is dropped.
                vastCompletionStatusListener?.invoke(skipped)
            }
        })
    }

    private fun destroyAd() {
        // The job is cancelled before the renderer ad is destroyed, so it stops watching that ad
        // first.
        adDataHolder.adDisplayStateJob?.cancel()
        adDataHolder.ad?.destroy()
        adDataHolder.ad = null
    }

    override fun destroy() {
        destroyAd()
        // destroyAd keeps the listener for reloads; only a full destroy drops it.
        adDataHolder.adShowListener = null
    }
}

/**
 * The ad unit's interstitial.
 */
internal fun InterstitialAd(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    adDataHolder: FullscreenAdDataHolder<InterstitialAdShowListener> = FullscreenAdDataHolder(),
): com.moloco.sdk.publisher.InterstitialAd = InterstitialAdImpl(
    FullscreenAd(
        activity,
        AdFormatType.INTERSTITIAL,
        customUserEventBuilderService,
        adUnitId,
        PersistentHttpRequest(),
        { playerExt -> playerExt?.toFullscreenAggregatedOptions(rewarded = false) ?: DefaultMolocoFullscreenAdAggregatedOptions(rewarded = false) },
        adDataHolder,
    ),
    appLifecycleTrackerService,
    customUserEventBuilderService,
)
