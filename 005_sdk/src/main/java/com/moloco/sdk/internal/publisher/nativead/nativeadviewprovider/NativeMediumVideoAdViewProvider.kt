/*
 * Builds a native ad view in the medium video layout, backed by a Compose wrapper and driven by a
 * VAST video controller. createNativeAdView first reads the title, icon, call-to-action text and
 * video asset from the prepared assets, and returns null if any of them is missing. Only after
 * that does it release the previous controller and scope and create new ones. Controller error,
 * skip and complete events are then forwarded to the caller's callbacks. The controller and the
 * coroutine scope are the state this class keeps between calls, and destroy releases both, so one
 * provider holds at most one live video controller at a time.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View

import androidx.compose.runtime.Composable

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideo
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideoData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Suppress("ReturnCount")
internal class NativeMediumVideoAdViewProvider(
    private val externalLinkHandler: ExternalLinkHandler
) : NativeAdViewProvider {

    /**
     * Controller of the most recently created view, kept so that destroy can release it; null
     * before the first successful call and after destroy.
     */
    private var vastAdController: AdController? = null

    /**
     * Main-dispatcher scope that collects the controller's events; cancelling it stops the
     * callbacks.
     */
    private var scope: CoroutineScope? = null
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
        // Required assets are checked before anything else, so a missing one returns null without
        // creating a controller and leaves any earlier controller and scope running.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val media = assets.provideIcon(onAssetClick) ?: return null
        val callToActionText = assets.provideCTAText(onAssetClick) ?: return null

        // Asset id under which the video is stored in the prepared assets.
        val videoAdId = 3
        val videoAsset = assets.videos[videoAdId] ?: return null
        // Releases the earlier controller and cancels its scope before both fields are replaced;
        // otherwise the old collector would keep calling the old view's callbacks.
        destroy()
        val scope = MainScope()
        this.scope = scope
        val adController = AdController(
            videoAsset.vastAd,
            externalLinkHandler,
            activity,
            customUserEventBuilderService,
            true,
            false,
            0,
            0,
            0,
            false,
            false
        )
        vastAdController = adController
        // Error reports the video asset id through onError, Skip reports false and Complete
        // reports true to onVastCompletionStatus, and all other events are ignored; collection
        // runs until the scope is cancelled.
        adController.event
            .onEach { event ->
                when (event) {
                    AdControllerEvent.Error -> onError(videoAdId)
                    AdControllerEvent.Skip -> onVastCompletionStatus(false)
                    AdControllerEvent.Complete -> onVastCompletionStatus(true)
                    else -> Unit
                }
            }
            .launchIn(scope)
        adController.show()
        // The same controller serves as the video composable's view model, so the UI and the event
        // collector observe one instance; sponsored and rating are passed through as returned,
        // possibly null.
        return NativeAdComposeViewWrapper(
            activity = activity,
            content = @Composable { modifier ->
                NativeMediumVideo(
                    modifier,
                    data = NativeMediumVideoData(
                        video = NativeMediumVideoData.Video(
                            vastAdViewModel = adController,
                            onClick = videoAsset.createOnClick(onAssetClick)
                        ),
                        title = title,
                        sponsored = assets.provideSponsored(onAssetClick),
                        icon = media,
                        rating = assets.provideRating(onAssetClick),
                        cta = callToActionText,
                        privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick),
                        mainLinkOnClick = createContainerOnClick(onAssetClick)
                    )
                )
            }
        )
    }

    /**
     * Both fields are null-checked and then cleared, so this can run repeatedly, before any view
     * exists, and at the start of every createNativeAdView.
     */
    override fun destroy() {
        vastAdController?.destroy()
        vastAdController = null
        scope?.cancel()
        scope = null
    }
}
