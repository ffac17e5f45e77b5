package com.moloco.sdk.publisher

import android.content.Context

/**
 * Abstract class NativeBanner represents the entry point for Publishers to render
 * native banners returned by Moloco. It is the expectation that Publishers
 * will use this class instead of directly using Moloco Platform APIs.
 */
public abstract class NativeBanner(context: Context) : Banner(context), NativeAdOrtbRequestRequirements {
    init {
        // A fixed tag lets this banner view be found later, for example through findViewWithTag.
        setTag("MolocoNativeBannerView")
    }
}
