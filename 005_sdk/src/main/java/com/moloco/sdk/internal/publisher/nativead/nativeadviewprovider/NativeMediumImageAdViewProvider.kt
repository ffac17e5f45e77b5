/*
 * Builds the medium-image native ad view from prepared assets. The required assets are fetched
 * first, and any missing one makes the method return null. Sponsored text and rating are then
 * added as optional values, along with the privacy and main-link click handlers. All of this data
 * goes to the Compose template, which is hosted inside a NativeAdComposeViewWrapper.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import androidx.compose.runtime.Composable
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImage
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImageData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * The medium native template with its main image; title, icon, call to action and main image are
 * required.
 */
@Suppress("ReturnCount")
internal class NativeMediumImageAdViewProvider : NativeAdViewProvider {

    /**
     * The checks run in order and stop at the first missing asset; a null result means no view and
     * comes with no error callback from this method.
     */
    override fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (Int?) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (Int?) -> Unit
    ): View? {
        val title = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val callToActionText = assets.provideCTAText(onAssetClick) ?: return null
        val mainImage = assets.provideMainImage(onAssetClick) ?: return null
        // Sponsored and rating may be null. Whether the privacy click exists depends on
        // privacyButtonRequired, and the main-link click is built from onAssetClick.
        val data = NativeMediumImageData(
            mainImage = mainImage,
            title = title,
            sponsored = assets.provideSponsored(onAssetClick),
            icon = icon,
            rating = assets.provideRating(onAssetClick),
            cta = callToActionText,
            privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick),
            mainLinkOnClick = createContainerOnClick(onAssetClick),
        )
        // The template fills the wrapper through the modifier it is given.
        return NativeAdComposeViewWrapper(
            activity = activity,
            content = @Composable { modifier -> NativeMediumImage(modifier = modifier, data = data) },
        )
    }

    /**
     * The provider holds no state, so there is nothing to release.
     */
    override fun destroy() = Unit
}
