package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeBannerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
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
        preparedAssets: PreparedNativeAssets,
        assetClickHandler: (Int?) -> Unit,
        vastCompletionHandler: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        privacyIconClickHandler: () -> Unit,
        onErrorHandler: (Int?) -> Unit,
    ): View?

    fun destroy()
}

/**
 * An OpenRTB native ad ([adMarkup]): its assets prepared on load, its trackers and link.
 * [replaceAuctionWinningPrice] fills the price macros of the markup before it is parsed.
 */
class NativeAd internal constructor(
    private val activity: Activity,
    private val adMarkup: String,
    private val scope: CoroutineScope,
    private val externalLinkHandler: ExternalLinkHandler,
    private val replaceAuctionWinningPrice: (String) -> String,
) : AdLoad {
    private val _isLoaded = MutableStateFlow(false)
    override val isLoaded: StateFlow<Boolean> = _isLoaded

    var preparedAssets: PreparedNativeAssets? = null
        private set

    val privacyButtonRequired: Boolean = false

    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        throw NotImplementedError("Native ads: issue 6 (Native ads: the adapter's native ad and the SDK's native banner)")
    }

    fun trackImpression() {
        throw NotImplementedError("Native ads: issue 6")
    }

    fun handleAssetClick(assetId: Int?): Boolean = throw NotImplementedError("Native ads: issue 6")

    fun handlePrivacyClick() {
        throw NotImplementedError("Native ads: issue 6")
    }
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
