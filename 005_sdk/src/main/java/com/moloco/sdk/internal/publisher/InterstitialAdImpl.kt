/*
 * Exposes an interstitial by delegating every FullscreenAd member to the wrapped fullscreenAd and
 * overriding only show. show wraps the caller's listener, which may be null, in
 * InterstitialAdShowListenerTracker before passing it to fullscreenAd.show.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class InterstitialAdImpl(
    private val fullscreenAd: FullscreenAd<InterstitialAdShowListener>,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
) : InterstitialAd,
    com.moloco.sdk.publisher.FullscreenAd<InterstitialAdShowListener> by fullscreenAd {
    override fun show(listener: InterstitialAdShowListener?) {
        // The provider lambdas read fullscreenAd.sdkEvents and bUrlData each time they run, so the
        // tracker sees values assigned after show was called.
        return fullscreenAd.show(
            InterstitialAdShowListenerTracker(
                originListener = listener,
                appLifecycleTrackerService = appLifecycleTrackerService,
                customUserEventBuilderService = customUserEventBuilderService,
                provideSdkEvents = { fullscreenAd.sdkEvents },
                provideBUrlData = { fullscreenAd.bUrlData },
            ),
        )
    }
}
