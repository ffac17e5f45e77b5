/*
 * Turns a VAST XML string into the model types with a pull parser, walking down one element level
 * at a time. Each parse function is entered with the parser on its element's start tag and returns
 * with it on that element's end tag. The children helper drives the loop over direct children.
 * skip and text consume elements that are not needed or that hold only text. Elements that do not
 * match stay out of the result: an Ad without InLine or Wrapper, a Creative without Linear or
 * CompanionAds, an empty URL, or an unsupported resource. A time or a percentage that cannot be
 * read becomes null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import android.util.Xml
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.AdChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.AdParameters
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.AdSystem
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Companion
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CompanionClicks
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Creative
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.HtmlResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.IFrameResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Icon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.IconClicks
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Impression
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.InLine
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Linear
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.MediaFile
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Pricing
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.StaticResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Tracking
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VideoClicks
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Wrapper
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * The ads of a VAST document and its Error URLs (those of a response with no ad).
 */
internal class VastDocument(val ads: List<Ad>, val errorUrls: List<String>)

/**
 * Reads a VAST (2.0 to 4.x) document into the vast.model types; unknown elements are skipped.
 * Throws on malformed XML or a root that is not VAST.
 */
internal fun parseVast(xml: String): VastDocument {
    val parser = Xml.newPullParser()
    /**
     * With namespaces off, prefixed names stay as written, and every element is matched by its
     * plain name string.
     */
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(StringReader(xml.trim()))
    /**
     * nextTag moves past the declaration and whitespace to the first start tag. require then
     * throws unless that tag is VAST.
     */
    parser.nextTag()
    parser.require(XmlPullParser.START_TAG, null, "VAST")
    val ads = mutableListOf<Ad>()
    val errors = mutableListOf<String>()
    /**
     * Root-level Error URLs belong to a response with no ad. Empty ones are dropped, and so is any
     * Ad that parseAd rejects.
     */
    parser.children { name ->
        when (name) {
            "Ad" -> parseAd(parser)?.let(ads::add)
            "Error" -> parser.text().takeIf { it.isNotEmpty() }?.let(errors::add)
            else -> parser.skip()
        }
    }
    return VastDocument(ads, errors)
}

/** Calls [block] at the start tag of each child of the current element, until its end tag. */
private inline fun XmlPullParser.children(block: (String) -> Unit) {
    // The depth is that of the current element. At END_TAG the parser reports the depth of the
    // element that closes, so a matching depth means this element's own end tag.
    val depth = depth
    while (next() != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.END_TAG && depth == this.depth) return
        // Only direct children reach block. The block must leave the parser at that child's end
        // tag, by skipping it, reading its text or parsing it, so that the loop continues among
        // siblings.
        if (eventType == XmlPullParser.START_TAG && this.depth == depth + 1) block(name)
    }
}

/**
 * Must be called on a start tag. It counts nested start and end tags until the matching end tag,
 * then leaves the parser there for the caller's children loop.
 */
private fun XmlPullParser.skip() {
    var level = 1
    while (level > 0) {
        when (next()) {
            XmlPullParser.START_TAG -> level++
            XmlPullParser.END_TAG -> level--
        }
    }
}

/** The trimmed text (CDATA included) of the current element, which it leaves. */
private fun XmlPullParser.text(): String {
    // nextToken, unlike next, reports CDATA and entity references as their own tokens, so they are
    // collected as well. Comments and processing instructions are passed over.
    val builder = StringBuilder()
    var level = 1
    while (level > 0) {
        when (nextToken()) {
            // Text is kept only at level 1, directly inside this element. Text of nested elements
            // is read past but not kept, e.g. <A> x <B>y</B></A> gives "x".
            XmlPullParser.START_TAG -> level++
            XmlPullParser.END_TAG -> level--
            XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> if (level == 1) builder.append(text)
        }
    }
    return builder.toString().trim()
}

/**
 * Reads attributes with no namespace. The result is null when the attribute is absent, and trimmed
 * otherwise.
 */
private fun XmlPullParser.attr(name: String): String? = getAttributeValue(null, name)?.trim()

private fun parseAd(parser: XmlPullParser): Ad? {
    val id = parser.attr("id")
    // A sequence that is not an integer becomes null instead of failing the ad.
    val sequence = parser.attr("sequence")?.toIntOrNull()
    var child: AdChild? = null
    // When several InLine or Wrapper children appear, the last one decides. A Wrapper without
    // VASTAdTagURI sets the child to null.
    parser.children { name ->
        when (name) {
            "InLine" -> child = AdChild.InLine(parseInLine(parser))
            "Wrapper" -> child = parseWrapper(parser)?.let { AdChild.Wrapper(it) }
            else -> parser.skip()
        }
    }
    // An ad is dropped when it has no usable InLine or Wrapper.
    return child?.let { Ad(id, sequence, it) }
}

/** Fields that InLine and Wrapper share. */
private class AdFields {
    /**
     * Collects the elements that InLine and Wrapper share, so both parsers hand each child to it
     * first.
     */
    var adSystem: AdSystem? = null
    val impressions = mutableListOf<Impression>()
    val errors = mutableListOf<String>()
    val creatives = mutableListOf<Creative>()

    /**
     * Returns true when the element was consumed. On false the parser is still on the child's
     * start tag, and the caller must read or skip it.
     */
    fun parse(parser: XmlPullParser, name: String): Boolean {
        when (name) {
            "AdSystem" -> adSystem = AdSystem(parser.text(), parser.attr("version"))
            "Impression" -> {
                // The id is read before text(), because text() moves the parser off the start tag
                // where attributes are available.
                val impressionId = parser.attr("id")
                parser.text().takeIf { it.isNotEmpty() }?.let { impressions += Impression(impressionId, it) }
            }
            "Error" -> parser.text().takeIf { it.isNotEmpty() }?.let(errors::add)
            "Creatives" -> parser.children { if (it == "Creative") parseCreative(parser)?.let(creatives::add) else parser.skip() }
            else -> return false
        }
        return true
    }
}

/**
 * Always returns an InLine, even with nothing in it. A repeated AdTitle, Description, Advertiser
 * or Pricing overwrites the earlier one.
 */
private fun parseInLine(parser: XmlPullParser): InLine {
    val fields = AdFields()
    var title: String? = null
    var description: String? = null
    var advertiser: String? = null
    var pricing: Pricing? = null
    // Elements AdFields does not know fall through to the InLine-only ones. Anything else is
    // skipped.
    parser.children { name ->
        if (!fields.parse(parser, name)) {
            when (name) {
                "AdTitle" -> title = parser.text()
                "Description" -> description = parser.text()
                "Advertiser" -> advertiser = parser.text()
                "Pricing" -> {
                    // Both attributes are read before text() leaves the start tag.
                    val model = parser.attr("model")
                    val currency = parser.attr("currency")
                    pricing = Pricing(parser.text(), model, currency)
                }
                else -> parser.skip()
            }
        }
    }
    return InLine(fields.adSystem, title, description, advertiser, pricing, fields.impressions, fields.errors, fields.creatives)
}

/**
 * Returns null when there is no VASTAdTagURI child, so parseAd drops the ad. An empty VASTAdTagURI
 * still counts and gives an empty URI.
 */
private fun parseWrapper(parser: XmlPullParser): Wrapper? {
    val fields = AdFields()
    var tagUri: String? = null
    parser.children { name ->
        if (!fields.parse(parser, name)) {
            if (name == "VASTAdTagURI") tagUri = parser.text() else parser.skip()
        }
    }
    return tagUri?.let { Wrapper(fields.adSystem, it, fields.impressions, fields.errors, fields.creatives) }
}

private fun parseCreative(parser: XmlPullParser): Creative? {
    val id = parser.attr("id")
    val sequence = parser.attr("sequence")?.toIntOrNull()
    // Both spellings of the ad id attribute are accepted; "adId" is preferred when both are
    // present.
    val adId = parser.attr("adId") ?: parser.attr("AdID")
    val apiFramework = parser.attr("apiFramework")
    var child: CreativeChild? = null
    // Only Linear and CompanionAds make a creative. A creative holding only other kinds is skipped
    // and then dropped. When both appear, the last one wins.
    parser.children { name ->
        when (name) {
            "Linear" -> child = CreativeChild.Linear(parseLinear(parser))
            "CompanionAds" -> {
                val companions = mutableListOf<Companion>()
                parser.children { if (it == "Companion") companions += parseCompanion(parser) else parser.skip() }
                child = CreativeChild.Companions(companions)
            }
            else -> parser.skip()
        }
    }
    return child?.let { Creative(id, sequence, adId, apiFramework, it) }
}

private fun parseLinear(parser: XmlPullParser): Linear {
    // skipoffset may be a time or a percentage. A malformed value becomes null, the same as no
    // attribute.
    val skipOffset = parser.attr("skipoffset")?.let(::parseOffset)
    var duration: Long? = null
    var adParameters: AdParameters? = null
    val mediaFiles = mutableListOf<MediaFile>()
    var tracking: List<Tracking> = emptyList()
    var videoClicks: VideoClicks? = null
    val icons = mutableListOf<Icon>()
    parser.children { name ->
        when (name) {
            "Duration" -> duration = parseTimeMillis(parser.text())
            "AdParameters" -> adParameters = parseAdParameters(parser)
            "MediaFiles" -> parser.children { if (it == "MediaFile") parseMediaFile(parser)?.let(mediaFiles::add) else parser.skip() }
            "TrackingEvents" -> tracking = parseTrackingEvents(parser)
            "VideoClicks" -> {
                var clickThrough: String? = null
                val clickTracking = mutableListOf<String>()
                parser.children {
                    when (it) {
                        "ClickThrough" -> clickThrough = parser.text().ifEmpty { null }
                        "ClickTracking" -> parser.text().takeIf { url -> url.isNotEmpty() }?.let(clickTracking::add)
                        else -> parser.skip()
                    }
                }
                videoClicks = VideoClicks(clickThrough, clickTracking)
            }
            "Icons" -> parser.children { if (it == "Icon") parseIcon(parser)?.let(icons::add) else parser.skip() }
            else -> parser.skip()
        }
    }
    return Linear(skipOffset, adParameters, duration, mediaFiles, tracking, videoClicks, icons)
}

private fun parseAdParameters(parser: XmlPullParser): AdParameters {
    // Only the exact lowercase "true" or "false" is read. Any other value, or no attribute, gives
    // null.
    val xmlEncoded = parser.attr("xmlEncoded")?.toBooleanStrictOrNull()
    return AdParameters(parser.text(), xmlEncoded)
}

/**
 * All attributes are read before text() leaves the start tag. A number attribute that is not an
 * integer becomes null.
 */
private fun parseMediaFile(parser: XmlPullParser): MediaFile? {
    val delivery = parser.attr("delivery")
    val type = parser.attr("type")
    val width = parser.attr("width")?.toIntOrNull()
    val height = parser.attr("height")?.toIntOrNull()
    val bitrate = parser.attr("bitrate")?.toIntOrNull()
    val url = parser.text()
    // A MediaFile with no URL text is dropped.
    return url.takeIf { it.isNotEmpty() }?.let { MediaFile(it, delivery, type, width, height, bitrate) }
}

private fun parseTrackingEvents(parser: XmlPullParser): List<Tracking> {
    val list = mutableListOf<Tracking>()
    parser.children { name ->
        if (name == "Tracking") {
            // A missing event name becomes an empty string. The offset is read for every event,
            // not only "progress".
            val event = parser.attr("event") ?: ""
            val offset = parser.attr("offset")?.let(::parseOffset)
            // Entries with no URL are dropped.
            parser.text().takeIf { it.isNotEmpty() }?.let { list += Tracking(event, it, offset) }
        } else {
            parser.skip()
        }
    }
    return list
}

/** Reads a StaticResource, HTMLResource or IFrameResource element, or skips any other. */
private fun parseResource(parser: XmlPullParser, name: String): VastResource? = when (name) {
    "StaticResource" -> {
        // creativeType is read before text() leaves the start tag.
        val creativeType = parser.attr("creativeType")
        val resource = parser.text()
        when {
            // A missing creativeType or any "image/..." type counts as an image.
            creativeType == null || creativeType.startsWith("image/", ignoreCase = true) ->
                VastResource.Static(StaticResource(CreativeType.Image, resource))
            // Any type that contains "javascript", e.g. "application/javascript", becomes a script
            // resource. Other types give null, and their text has already been read past.
            creativeType.contains("javascript", ignoreCase = true) -> VastResource.Static(StaticResource(CreativeType.JS, resource))
            else -> null
        }
    }
    "HTMLResource" -> VastResource.Html(HtmlResource(parser.text()))
    "IFrameResource" -> VastResource.IFrame(IFrameResource(parser.text()))
    else -> {
        // Unknown elements are skipped and give null, so the Companion and Icon parsers can use
        // this as their fallback branch.
        parser.skip()
        null
    }
}

private fun parseCompanion(parser: XmlPullParser): Companion {
    val id = parser.attr("id")
    val width = parser.attr("width")?.toIntOrNull()
    val height = parser.attr("height")?.toIntOrNull()
    val apiFramework = parser.attr("apiFramework")
    var altText: String? = null
    var clickThrough: String? = null
    val clickTracking = mutableListOf<String>()
    var adParameters: AdParameters? = null
    var creativeView: List<Tracking> = emptyList()
    val resources = mutableListOf<VastResource>()
    // Only "creativeView" tracking events are kept for a companion. Every supported resource is
    // collected, in order.
    parser.children { name ->
        when (name) {
            "AltText" -> altText = parser.text()
            "CompanionClickThrough" -> clickThrough = parser.text().ifEmpty { null }
            "CompanionClickTracking" -> parser.text().takeIf { it.isNotEmpty() }?.let(clickTracking::add)
            "AdParameters" -> adParameters = parseAdParameters(parser)
            "TrackingEvents" -> creativeView = parseTrackingEvents(parser).filter { it.event == "creativeView" }
            else -> parseResource(parser, name)?.let(resources::add)
        }
    }
    // Click data exists only when a non-empty click-through URL is present. Click tracking without
    // it is left out.
    val clicks = clickThrough?.let { CompanionClicks(it, clickTracking) }
    return Companion(id, width, height, altText, apiFramework, clicks, adParameters, creativeView, resources)
}

private fun parseIcon(parser: XmlPullParser): Icon? {
    val program = parser.attr("program")
    val width = parser.attr("width")?.toIntOrNull()
    val height = parser.attr("height")?.toIntOrNull()
    val apiFramework = parser.attr("apiFramework")
    val offset = parser.attr("offset")?.let(::parseOffset)
    val duration = parser.attr("duration")?.let(::parseTimeMillis)
    var clicks: IconClicks? = null
    val viewTracking = mutableListOf<String>()
    var resource: VastResource? = null
    // Only the first supported resource is used; later ones are read and ignored.
    parser.children { name ->
        when (name) {
            "IconClicks" -> {
                var clickThrough: String? = null
                val clickTracking = mutableListOf<String>()
                parser.children {
                    when (it) {
                        "IconClickThrough" -> clickThrough = parser.text().ifEmpty { null }
                        "IconClickTracking" -> parser.text().takeIf { url -> url.isNotEmpty() }?.let(clickTracking::add)
                        else -> parser.skip()
                    }
                }
                // As for companions, IconClicks needs a click-through URL, or it stays null.
                clicks = clickThrough?.let { IconClicks(it, clickTracking) }
            }
            "IconViewTracking" -> parser.text().takeIf { it.isNotEmpty() }?.let(viewTracking::add)
            else -> parseResource(parser, name)?.let { resource = resource ?: it }
        }
    }
    // An icon without a supported resource is dropped.
    return resource?.let { Icon(program, width, height, apiFramework, offset, duration, clicks, viewTracking, it) }
}

/** "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds; null when malformed. */
internal fun parseTimeMillis(value: String): Long? {
    // Worked example: "01:02:03.456" splits into 1, 2 and 3.456, giving (3600 + 120) * 1000 + 3456
    // = 3_723_456 ms. Any number of parts other than three gives null.
    val parts = value.trim().split(':')
    if (parts.size != 3) return null
    val hours = parts[0].toLongOrNull() ?: return null
    val minutes = parts[1].toLongOrNull() ?: return null
    val seconds = parts[2].toDoubleOrNull() ?: return null
    // Seconds may have a fraction, which is rounded to whole milliseconds, e.g. "00:00:15.5" gives
    // 15_500.
    return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000)
}

/** A time ("HH:MM:SS.mmm") or a percentage ("25%") offset; null when malformed. */
internal fun parseOffset(value: String): Offset? {
    val trimmed = value.trim()
    return if (trimmed.endsWith("%")) {
        // Whitespace before the "%" is allowed: " 25 %" gives Percents(25). "12.5%" and "150%"
        // give null, because only whole numbers from 0 to 100 are accepted.
        trimmed.dropLast(1).trim().toIntOrNull()?.takeIf { it in 0..100 }?.let { Offset.Percents(it) }
    } else {
        parseTimeMillis(trimmed)?.let { Offset.Time(it) }
    }
}
