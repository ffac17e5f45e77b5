/*
 * Holds the parsed VAST data as plain immutable classes. The parser builds them, and its rules
 * define their contents: URL fields are never empty, and number attributes that cannot be read are
 * null. Sealed classes give the kinds of resources and offsets, and VastError holds the codes sent
 * back to trackers.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

/**
 * A Wrapper ad: its own trackers, to be merged with those of the ad that [vastAdTagUri] leads to.
 */
internal class Wrapper(
    val adSystem: AdSystem?,
    val vastAdTagUri: String,
    val impressions: List<Impression>,
    val errorUrls: List<String>,
    val creatives: List<Creative>,
)

/**
 * value is the element text. model and currency are the attributes as given, or null when absent.
 */
internal class Pricing(
    val value: String,
    val model: String?,
    val currency: String?,
)

/**
 * A tracking URL of [event]; [offset] is set for "progress" events.
 */
internal class Tracking(
    val event: String,
    val url: String,
    val offset: Offset?,
)

/**
 * url is never empty when built by the parser. The other fields are null when absent or not
 * integers.
 */
internal class MediaFile(
    val url: String,
    val delivery: String?,
    val type: String?,
    val width: Int?,
    val height: Int?,
    val bitrate: Int?,
)

/**
 * clickThrough is null when missing or empty. The list keeps the document's order.
 */
internal class VideoClicks(
    val clickThrough: String?,
    val clickTrackingList: List<String>,
)

/**
 * resource is the element text, usually the image or script URL.
 */
internal class StaticResource(
    val creativeType: CreativeType,
    val resource: String,
)

/**
 * One kind of creative content. Static covers images and scripts, which creativeType tells apart.
 */
internal sealed class VastResource {
    class Static(val resource: StaticResource) : VastResource()
    class Html(val resource: HtmlResource) : VastResource()
    class IFrame(val resource: IFrameResource) : VastResource()
}

/**
 * A VAST time offset: an absolute time or a share of the duration.
 */
internal sealed class Offset {
    /**
     * Milliseconds from the start, as parseTimeMillis computes.
     */
    class Time(val millis: Long) : Offset()
    /**
     * A whole number from 0 to 100, as parseOffset enforces.
     */
    class Percents(val percents: Int) : Offset()
}

/**
 * VAST error codes, sent as the [ERRORCODE] macro.
 */
enum class VastError(val value: Int) {
    /**
     * value is the number put into the ERRORCODE macro.
     */
    XmlParsingError(100),
    SchemaValidationError(101),
    WrapperTimeout(301),
    WrapperLimitReached(302),
    NoAdsVastResponse(303),
    UnableToPlayLinearAd(400),
    LinearFileNotFound(401),
    LinearMediaFileNotSupported(403),
    LinearMediaFileTimeout(402),
    LinearUnableToPlay(405),
    CompanionUnableToDisplay(600),
    UndefinedError(900),
}
