/*
 * Defines three lazily built native ad request requirement sets: small, medium with a main image,
 * and medium with a video. Each set is a map of assets keyed by id plus one shared event tracker
 * list. Every asset comes from a private factory that fixes its id, type and length and takes only
 * the required flag. Title, call-to-action, icon and the medium image or video are marked
 * required, while sponsor text, description and rating keep their factory default of not required.
 */
package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements

/*
This contains basic configurations for native ads.
For assets where required is not specified, the default value of the asset function declaration is used.
 */

private val EventTrackers by lazy {
    // This list is built once and the same instance is handed to all three requirement sets below.
    listOf(
        NativeAdOrtbRequestRequirements.Requirements.EventTracker(
            1,
            methodTypes = listOf(1)
        )
    )
}

/**
 * The small layout asks for neither a main image nor a video, so it has six assets. It is built on
 * first read, and the same Requirements object is returned on every later read.
 */
val NativeSmall by lazy {
    // associateBy keys each asset by its id. Ids 0 to 8 are all distinct, so no entry is lost; two
    // assets with the same id would leave only the later one in the map.
    NativeAdOrtbRequestRequirements.Requirements(
        assets = listOf(
            Title(required = true),
            SponsorText(),
            CTAText(required = true),
            IconImage(required = true),
            Description(),
            Rating()
        ).associateBy { it.id },
        eventTrackers = EventTrackers,
    )
}

/**
 * This is NativeSmall plus a required MainImage (id 1), giving seven map entries.
 */
val NativeMediumImage by lazy {
    NativeAdOrtbRequestRequirements.Requirements(
        assets = listOf(
            Title(required = true),
            SponsorText(),
            CTAText(required = true),
            IconImage(required = true),
            MainImage(required = true),
            Description(),
            Rating()
        ).associateBy { it.id },
        eventTrackers = EventTrackers,
    )
}

/**
 * This is NativeSmall plus a required Video (id 3), giving seven entries; it does not request a
 * main image.
 */
val NativeMediumVideo by lazy {
    NativeAdOrtbRequestRequirements.Requirements(
        assets = listOf(
            Title(required = true),
            SponsorText(),
            CTAText(required = true),
            IconImage(required = true),
            Video(required = true),
            Description(),
            Rating()
        ).associateBy { it.id },
        eventTrackers = EventTrackers,
    )
}

// Resource Assets
private fun IconImage(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Image(
        id = 0, required = required, type = 1
    )

/**
 * Factory ids become the map keys above, so every factory must keep an id that no other factory
 * uses.
 */
private fun MainImage(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Image(
        id = 1, required = required, type = 3
    )

private fun Thumbnail(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Image(
        id = 2, required = required, type = 501
    )

/**
 * Unlike the image factories, this one passes no type, only the id and the required flag.
 */
private fun Video(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Video(
        id = 3, required = required
    )

// Descriptive Assets
private fun Title(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Title(
        id = 4, required = required, length = 70
    )

/**
 * This factory and the next two default to not required, so the layouts call them without
 * arguments and request those assets as optional.
 */
private fun SponsorText(required: Boolean = false) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Data(
        id = 5, required = required, type = 1, len = 25
    )

private fun Description(required: Boolean = false) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Data(
        id = 6, required = required, type = 2, len = 150
    )

private fun Rating(required: Boolean = false) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Data(
        id = 7, required = required, type = 3, len = 5
    )

// Call To Action
private fun CTAText(required: Boolean = true) =
    NativeAdOrtbRequestRequirements.Requirements.Asset.Data(
        id = 8, required = required,
        type = 12, len = 100
    )
