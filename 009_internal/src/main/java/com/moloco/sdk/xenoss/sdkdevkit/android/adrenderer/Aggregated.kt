package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * A banner for any markup: VAST, MRAID or plain HTML, chosen by what [content] is.
 */
fun AggregatedBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    content: String,
    dec: DEC?,
    adOptions: AggregatedOptions,
): Banner<AggregatedAdShowListener> = throw NotImplementedError("Banners: issue 7 (Banners: HTML and VAST banners load, show and take clicks)")

/**
 * A fullscreen ad for any markup: VAST, MRAID or plain HTML, chosen by what [content] is.
 */
fun AggregatedFullscreenAd(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    content: String,
    dec: DEC?,
): FullscreenAd<AggregatedAdShowListener, AggregatedOptions> =
    throw NotImplementedError("Fullscreen ads: issue 5 (Fullscreen VAST ads) and issue 8 (MRAID and HTML fullscreen ads)")
