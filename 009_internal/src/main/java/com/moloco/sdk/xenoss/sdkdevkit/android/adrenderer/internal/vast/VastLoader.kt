/*
 * Turns VAST XML into a renderable Ad. loadVast walks the Wrapper chain until it reaches an
 * InLine, collecting error URLs so that any failure reports them through the VastTracker. It then
 * picks the Linear creative and a media file and fetches that file through the media cache.
 * Finally it merges wrapper tracking, clicks and impressions into the InLine's. chooseMediaFile
 * ranks files by closeness to the screen width, and toLinearTracking sorts tracking events into
 * their slots.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import android.content.Context
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.MediaCacheRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.AdChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.InLine
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.MediaFile
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Tracking
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Wrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Companion
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Icon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Linear
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.LinearProgressTracking
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.LinearTracking
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.xenossHttpGetText

private const val TAG = "VastLoader"

/**
 * Wrappers deeper than this are not followed (VAST's recommended limit).
 */
internal const val MAX_WRAPPER_DEPTH = 5

/**
 * The video types the player takes, as the bid request announces them.
 */
internal val SupportedVideoMimeTypes = setOf("video/mp4", "video/3gpp", "video/3gpp2", "video/x-m4v", "video/quicktime")

/**
 * Loads a VAST ad for rendering: parses [vastXml], follows its Wrapper chain (fetched with
 * [fetchVast]), merges the trackers of every wrapper into the InLine's, chooses the media file that
 * fits [screenWidthPx] best and downloads it into the media cache. On failure the error URLs known
 * so far are called with the VAST error code.
 */
internal suspend fun loadVast(
    vastXml: String,
    context: Context,
    dec: DEC? = null,
    mediaCacheRepository: MediaCacheRepository = MediaCacheRepository(),
    fetchVast: suspend (String) -> String? = ::xenossHttpGetText,
    vastTracker: VastTracker = VastTracker(),
): Result<Ad, VastError> {
    val wrappers = mutableListOf<Wrapper>()
    val errorUrls = mutableListOf<String>()
    // Every early return passes through here, so the error URLs gathered so far are called with
    // the failing code. URLs of documents not yet reached are never included.
    fun fail(error: VastError): Result<Ad, VastError> {
        MolocoLogger.warn(TAG, "VAST load failed: $error")
        vastTracker.track(errorUrls, error)
        return Result.Failure(error)
    }

    var xml = vastXml
    var inLine: InLine? = null
    // Each pass handles one document. An InLine ends the loop, and a Wrapper replaces xml with the
    // next document fetched.
    while (inLine == null) {
        val document = try {
            parseVast(xml)
        } catch (e: Exception) {
            // Any parse exception maps to the parsing error, before this document's own error URLs
            // are known.
            return fail(VastError.XmlParsingError)
        }
        errorUrls += document.errorUrls
        // Only the first ad of each document is followed.
        val ad = document.ads.firstOrNull() ?: return fail(VastError.NoAdsVastResponse)
        when (val child = ad.child) {
            is AdChild.InLine -> inLine = child.inline
            is AdChild.Wrapper -> {
                wrappers += child.wrapper
                errorUrls += child.wrapper.errorUrls
                // Checked after adding, so five wrappers are followed and a sixth fails before its
                // fetch.
                if (wrappers.size > MAX_WRAPPER_DEPTH) return fail(VastError.WrapperLimitReached)
                // A fetch that returns null counts as a wrapper timeout.
                xml = fetchVast(child.wrapper.vastAdTagUri) ?: return fail(VastError.WrapperTimeout)
            }
        }
    }
    errorUrls += inLine.errorUrls

    // The first creative carrying a Linear is used, and without one the ad cannot play.
    val linear = inLine.creatives.firstNotNullOfOrNull { (it.child as? CreativeChild.Linear)?.linear }
        ?: return fail(VastError.UnableToPlayLinearAd)
    // Example: on a 1080 px screen with progressive mp4 files 720, 1280 and 1920 wide, distances
    // 360, 200 and 840 pick 1280. Equal distances go to the higher bitrate, and a file without a
    // width counts as width 0.
    val mediaFile = chooseMediaFile(linear.mediaFiles, context.resources.displayMetrics.widthPixels)
        ?: return fail(VastError.LinearMediaFileNotSupported)
    // A cache miss and a cache error map to different VAST errors.
    val localFile = when (val result = mediaCacheRepository.getMediaFile(mediaFile.url)) {
        is MediaCacheRepository.Result.File -> result.file
        MediaCacheRepository.Result.NotFound -> return fail(VastError.LinearFileNotFound)
        MediaCacheRepository.Result.Error -> return fail(VastError.LinearMediaFileTimeout)
    }

    val wrapperLinears = wrappers.flatMap { w -> w.creatives.mapNotNull { (it.child as? CreativeChild.Linear)?.linear } }
    // InLine entries come first, then each wrapper's in chain order, so one event can call several
    // URLs.
    val tracking = linear.trackingList + wrapperLinears.flatMap { it.trackingList }
    val clickTracking = (linear.videoClicks?.clickTrackingList ?: emptyList()) +
        wrapperLinears.flatMap { it.videoClicks?.clickTrackingList ?: emptyList() }
    val clickThrough = linear.videoClicks?.clickThrough
    // An AdChoices icon, matched case-insensitively, wins over the others. With none, the first
    // icon is used.
    val icon = (linear.icons.firstOrNull { it.program.equals("AdChoices", ignoreCase = true) } ?: linear.icons.firstOrNull())?.let {
        Icon(it.resource, it.widthPx, it.heightPx, it.clicks?.clickThroughUrl, it.clicks?.clickTrackingUrlList ?: emptyList(), it.viewTrackingUrlList)
    }
    // Only the InLine's companions count. The first with at least one resource is used, with its
    // first resource and missing sizes set to 0.
    val companion = inLine.creatives
        .flatMap { (it.child as? CreativeChild.Companions)?.companions ?: emptyList() }
        .firstOrNull { it.resources.isNotEmpty() }
        ?.let {
            Companion(
                it.resources.first(), it.widthPx ?: 0, it.heightPx ?: 0, it.clicks?.clickThroughUrl,
                it.clicks?.clickTrackingUrls ?: emptyList(), it.creativeViewTrackingList.map { t -> t.url },
            )
        }

    // A percentage skip offset applies to the duration, so 25 percent of 30000 ms gives 7500 ms,
    // and with no duration it stays null. The dec keeps its own click-through and falls back to
    // the Linear's.
    return Result.Success(
        Ad(
            linear = Linear(
                localMediaResource = localFile.toURI().toString(),
                networkMediaResource = mediaFile.url,
                durationMillis = linear.durationMillis,
                skipOffsetMillis = when (val offset = linear.skipOffset) {
                    is Offset.Time -> offset.millis
                    is Offset.Percents -> linear.durationMillis?.let { it * offset.percents / 100 }
                    null -> null
                },
                clickThroughUrl = clickThrough,
                tracking = tracking.toLinearTracking(clickTracking),
                icon = icon,
            ),
            companion = companion,
            dec = dec?.copy(clickThroughUrl = dec.clickThroughUrl ?: clickThrough),
            impressionTracking = inLine.impressions.map { it.impressionUrl } + wrappers.flatMap { w -> w.impressions.map { it.impressionUrl } },
            errorTracking = errorUrls,
        ),
    )
}

/**
 * A progressive media file of a supported type, the one whose width is closest to the screen's
 * (then the highest bitrate); a file without a type counts as supported.
 */
internal fun chooseMediaFile(mediaFiles: List<MediaFile>, screenWidthPx: Int): MediaFile? =
    mediaFiles
        .filter { it.delivery == null || it.delivery.equals("progressive", ignoreCase = true) }
        .filter { it.type == null || it.type.lowercase() in SupportedVideoMimeTypes }
        .sortedWith(compareBy<MediaFile> { kotlin.math.abs((it.width ?: 0) - screenWidthPx) }.thenByDescending { it.bitrate ?: 0 })
        .firstOrNull()

private fun List<Tracking>.toLinearTracking(click: List<String>): LinearTracking {
    // Event names match case-insensitively, and URLs keep the order of this list.
    fun urls(vararg events: String) = filter { t -> events.any { it.equals(t.event, ignoreCase = true) } }.map { it.url }
    // closeLinear collects both closeLinear and close events, and progress keeps only entries that
    // have an offset.
    return LinearTracking(
        click = click,
        creativeView = urls("creativeView"),
        start = urls("start"),
        firstQuartile = urls("firstQuartile"),
        midpoint = urls("midpoint"),
        thirdQuartile = urls("thirdQuartile"),
        complete = urls("complete"),
        mute = urls("mute"),
        unMute = urls("unmute"),
        pause = urls("pause"),
        resume = urls("resume"),
        rewind = urls("rewind"),
        skip = urls("skip"),
        closeLinear = urls("closeLinear", "close"),
        progress = filter { it.event.equals("progress", ignoreCase = true) }
            .mapNotNull { t -> t.offset?.let { LinearProgressTracking(t.url, it) } },
    )
}
