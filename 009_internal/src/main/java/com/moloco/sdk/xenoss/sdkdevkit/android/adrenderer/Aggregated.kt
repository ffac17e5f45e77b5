/*
 * Picks the renderer for a piece of ad markup. creativeTypeOf inspects the markup, and the two
 * factory functions send VAST to the video banner or fullscreen ad and everything else to the web
 * banner or fullscreen ad, together with the detected type. Both factories return the aggregated
 * listener type, so callers need not know which renderer they got.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.VastBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.VastFullscreenAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.WebBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.WebFullscreenAd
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
): Banner<AggregatedAdShowListener> = when (val creativeType = creativeTypeOf(content)) {
    // Only the VAST banner receives dec and adOptions; web banners receive the creative type
    // instead.
    CreativeType.VAST -> VastBanner(activity, customUserEventBuilderService, content, dec, adOptions)
    else -> WebBanner(activity, customUserEventBuilderService, content, creativeType)
}

/**
 * A fullscreen ad for any markup: VAST, MRAID or plain HTML, chosen by what [content] is.
 */
fun AggregatedFullscreenAd(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    content: String,
    dec: DEC?,
): FullscreenAd<AggregatedAdShowListener, AggregatedOptions> = when (creativeTypeOf(content)) {
    // The web branch calls creativeTypeOf again; it gives the same type because content has not
    // changed.
    CreativeType.VAST -> VastFullscreenAd(activity, customUserEventBuilderService, content, dec)
    else -> WebFullscreenAd(activity, customUserEventBuilderService, content, creativeTypeOf(content))
}

/**
 * VAST when the markup is a VAST document, MRAID when it loads mraid.js, plain HTML otherwise.
 */
internal fun creativeTypeOf(content: String): CreativeType {
    // The opening-tag test uses at most the first 512 characters after leading whitespace, while
    // the XML prolog case searches the whole content for "<VAST". For example, "  <VAST
    // version=..." and "<?xml ...?><VAST>" are VAST, and "<div>hi</div>" is STATIC.
    val head = content.trimStart().take(512)
    return when {
        head.startsWith("<VAST", ignoreCase = true) ||
            (head.startsWith("<?xml", ignoreCase = true) && content.contains("<VAST", ignoreCase = true)) -> CreativeType.VAST
        // Checked after VAST, so a VAST document that mentions mraid.js stays VAST. The
        // case-insensitive match counts mraid.js anywhere in the markup, comments included.
        content.contains("mraid.js", ignoreCase = true) -> CreativeType.MRAID
        else -> CreativeType.STATIC
    }
}
