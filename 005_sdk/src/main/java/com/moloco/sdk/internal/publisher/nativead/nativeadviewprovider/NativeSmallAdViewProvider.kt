/*
 * Builds a native ad view in the small template, which has no video, backed by a Compose wrapper.
 * The title, icon and call-to-action text are required, and a missing one makes the call return
 * null. Sponsored text and rating are passed on as provided. Privacy and container click handlers
 * are built from the caller's callbacks. No state is kept between calls, so destroy has nothing to
 * release.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View

import androidx.compose.runtime.Composable

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmall
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

@Suppress("ReturnCount")
internal class NativeSmallAdViewProvider : NativeAdViewProvider {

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
        // Each required asset short-circuits to null, so no wrapper view is created when one is
        // absent.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val callToActionText = assets.provideCTAText(onAssetClick) ?: return null
        // All values are resolved once here, so the content lambda captures fixed values instead
        // of calling the provide functions itself.
        val sponsored = assets.provideSponsored(onAssetClick)
        val rating = assets.provideRating(onAssetClick)
        val privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick)
        val mainLinkOnClick = createContainerOnClick(onAssetClick)

        return NativeAdComposeViewWrapper(
            activity = activity,
            content = @Composable { modifier ->
                NativeSmall(
                    modifier = modifier,
                    data = NativeTemplateBaseData(
                        title = title,
                        sponsored = sponsored,
                        icon = icon,
                        rating = rating,
                        cta = callToActionText,
                        privacyOnClick = privacyOnClick,
                        mainLinkOnClick = mainLinkOnClick
                    )
                )
            }
        )
    }

    /**
     * Nothing is held that would need releasing, unlike the video provider's controller and scope.
     */
    override fun destroy() = Unit
}
