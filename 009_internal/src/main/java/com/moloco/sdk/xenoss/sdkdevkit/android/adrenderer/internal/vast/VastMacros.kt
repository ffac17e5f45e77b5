/*
 * Fills VAST tracking URLs with their values. substituteMacroses replaces each bracketed macro it
 * has a value for, and formatPlayHead turns a millisecond position into the HH:MM:SS.mmm text that
 * CONTENTPLAYHEAD takes.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import java.net.URLEncoder
import kotlin.random.Random

/**
 * An 8 digit random number for the [CACHEBUSTING] macro.
 */
internal fun createCacheBustingString(): String = Random.nextInt(10_000_000, 100_000_000).toString()

/**
 * Fills the VAST 4 macros of a tracking URL: [ERRORCODE], [CONTENTPLAYHEAD] (HH:MM:SS.mmm),
 * [ASSETURI] (URL encoded), [CACHEBUSTING] and [TIMESTAMP]. Macros without a value stay as they are.
 */
internal fun substituteMacroses(
    url: String,
    errorCode: Int?,
    contentPlayHead: Int?,
    assetUri: String?,
    cacheBusting: String,
): String {
    // CACHEBUSTING and TIMESTAMP always have a value, so they are replaced on every call. The
    // timestamp is the current time in milliseconds since the epoch.
    var result = url.replace("[CACHEBUSTING]", cacheBusting)
        .replace("[TIMESTAMP]", System.currentTimeMillis().toString())
    // A null errorCode, contentPlayHead or assetUri leaves its macro text in the URL unchanged.
    errorCode?.let { result = result.replace("[ERRORCODE]", it.toString()) }
    contentPlayHead?.let { result = result.replace("[CONTENTPLAYHEAD]", formatPlayHead(it)) }
    // The URI is form-encoded so that it fits inside the URL's query, e.g. a space becomes "+".
    assetUri?.let { result = result.replace("[ASSETURI]", URLEncoder.encode(it, "UTF-8")) }
    return result
}

/**
 * Worked example: 3_723_456 ms gives hours 1, minutes 62 % 60 = 2, seconds 3723 % 60 = 3 and
 * millis 456, so the result is "01:02:03.456". Hours do not wrap, so 100 hours or more prints
 * three digits.
 */
private fun formatPlayHead(millis: Int): String {
    val hours = millis / 3_600_000
    val minutes = millis / 60_000 % 60
    val seconds = millis / 1000 % 60
    return "%02d:%02d:%02d.%03d".format(hours, minutes, seconds, millis % 1000)
}
