/*
 * Maps prepared native assets into template text, image, rating and CTA fields by looking them up
 * under fixed integer keys in the titles, data and images maps. Each provider returns null when
 * its key is absent, so a missing asset yields no field. Clicks flow through one callback that
 * receives an asset's id, or null for the container. createOnClick attaches a handler only when
 * the asset has a link, while the CTA is always clickable.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets

fun PreparedNativeAssets.provideTitle(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.TextField? {
    // The title comes from the titles map rather than data, and its text property becomes the
    // field text.
    val titleAsset = titles[4]
    return if (titleAsset != null) {
        NativeTemplateBaseData.TextField(
            text = titleAsset.text,
            onClick = titleAsset.createOnClick(onAssetIdClick),
        )
    } else {
        null
    }
}

fun PreparedNativeAssets.provideDescription(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.TextField? {
    // The description is a data asset, under key 6.
    val titleAsset = data[6]
    // Although named titleAsset, this holds the data asset, and its value rather than text becomes
    // the field text.
    return if (titleAsset != null) {
        NativeTemplateBaseData.TextField(
            text = titleAsset.value,
            onClick = titleAsset.createOnClick(onAssetIdClick),
        )
    } else {
        null
    }
}

fun PreparedNativeAssets.provideSponsored(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.TextField? {
    return data[5]?.let { sponsoredAsset ->
        NativeTemplateBaseData.TextField(
            text = sponsoredAsset.value,
            onClick = sponsoredAsset.createOnClick(onAssetIdClick),
        )
    }
}

fun PreparedNativeAssets.provideIcon(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.Image? {
    return images[0]?.let { icon ->
        NativeTemplateBaseData.Image(
            uri = icon.precachedAssetUri,
            onClick = icon.createOnClick(onAssetIdClick),
        )
    }
}

fun PreparedNativeAssets.provideRating(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.Rating? {
    // A value that fails to parse, such as "4.5x", gives 0 stars instead of dropping the rating,
    // while "4.5" gives 4.5 out of a fixed 5.
    return data[7]?.let { ratingAsset ->
        val ratingValue = ratingAsset.value.toFloatOrNull() ?: 0f
        NativeTemplateBaseData.Rating(
            stars = ratingValue,
            outOf = 5,
            onClick = ratingAsset.createOnClick(onAssetIdClick),
        )
    }
}

fun PreparedNativeAssets.provideCTAText(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.CTA? {
    // Unlike the other providers, this handler ignores the asset's link and always reports cta.id.
    return data[8]?.let { cta ->
        NativeTemplateBaseData.CTA(
            text = cta.value,
            onClick = { onAssetIdClick(cta.id) },
        )
    }
}

/**
 * Returns a click handler reporting this asset's id, or null when the asset has no link.
 */
fun PreparedNativeAsset<*>.createOnClick(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): (() -> Unit)? = link?.let {
    { onAssetIdClick(id) }
}

/**
 * Returns the privacy click handler only when the privacy button is required.
 */
fun createPrivacyOnClick(
    privacyButtonRequired: Boolean,
    onPrivacyClick: () -> Unit,
): (() -> Unit)? =
    if (privacyButtonRequired) {
        // The callback is returned as is, and a false flag leaves the template with no privacy
        // handler.
        onPrivacyClick
    } else {
        null
    }

/**
 * Creates a specific onClick for the top level container.
 */
fun createContainerOnClick(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): (() -> Unit)? = { onAssetIdClick(null) }

fun PreparedNativeAssets.provideMainImage(
    onAssetIdClick: (internalAssetId: Int?) -> Unit,
): NativeTemplateBaseData.Image? {
    // This differs from provideIcon only in reading image key 1 instead of 0, and both use the
    // precached URI.
    return images[1]?.let { mainImage ->
        NativeTemplateBaseData.Image(
            uri = mainImage.precachedAssetUri,
            onClick = mainImage.createOnClick(onAssetIdClick),
        )
    }
}
