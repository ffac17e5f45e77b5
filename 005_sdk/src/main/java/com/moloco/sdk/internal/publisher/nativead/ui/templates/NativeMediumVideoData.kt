package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel

/**
 * Adds a video asset to the base data. Every base field is passed through unchanged, so this can
 * be used wherever the base data is expected.
 */
internal class NativeMediumVideoData(
    val video: Video,
    title: NativeTemplateBaseData.TextField,
    sponsored: NativeTemplateBaseData.TextField?,
    icon: NativeTemplateBaseData.Image,
    rating: NativeTemplateBaseData.Rating?,
    cta: NativeTemplateBaseData.CTA,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: (() -> Unit)?,
) : NativeTemplateBaseData(
    title = title,
    sponsored = sponsored,
    icon = icon,
    rating = rating,
    cta = cta,
    privacyOnClick = privacyOnClick,
    mainLinkOnClick = mainLinkOnClick,
) {

    /**
     * Video asset of the native medium ad.
     *
     * @property vastAdViewModel view model of the VAST ad to render.
     * @property onClick is callback invoked when the video is clicked.
     */
    class Video(
        val vastAdViewModel: AdViewModel,
        val onClick: (() -> Unit)?,
    )
}
