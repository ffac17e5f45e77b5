/*
 * Parses an OpenRTB native response into the lists the native renderer uses. Small JSON helpers
 * turn absent arrays, non-object entries and empty strings into empty lists or nulls, so missing
 * fields never make parsing throw. Only unparsable JSON or a missing assets array yields null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import org.json.JSONArray
import org.json.JSONObject

/**
 * An OpenRTB (1.2) native response, with what the renderer uses: assets by their request ids, the
 * ad's link, its impression trackers (eventtrackers of event 1, method img, and imptrackers) and
 * click trackers (the ad's and each asset's), and the privacy link.
 */
internal class NativeOrtbResponse(
    val titles: List<PreparedNativeAsset.Title>,
    val images: List<Image>,
    val videos: List<Video>,
    val data: List<PreparedNativeAsset.Data>,
    val link: String?,
    val clickTrackers: List<String>,
    val assetClickTrackers: Map<Int, List<String>>,
    val impressionTrackers: List<String>,
    val privacyUrl: String?,
) {
    class Image(val id: Int, val link: String?, val url: String, val width: Int?, val height: Int?)
    class Video(val id: Int, val link: String?, val vastTag: String)
}

/**
 * A null array gives an empty list, and empty entries are dropped.
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotEmpty() } }

private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Null when the key is missing or its value is empty.
 */
private fun JSONObject.optStringOrNull(name: String): String? = optString(name).takeIf { has(name) && it.isNotEmpty() }

/**
 * Null when [json] is not a native response (a "native" object, or its content, with assets).
 */
internal fun parseNativeOrtbResponse(json: String): NativeOrtbResponse? {
    // Accepts both {"native":{...}} and the native object itself as the root.
    val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
    val native = root.optJSONObject("native") ?: root
    val assets = native.optJSONArray("assets") ?: return null
    val titles = mutableListOf<PreparedNativeAsset.Title>()
    val images = mutableListOf<NativeOrtbResponse.Image>()
    val videos = mutableListOf<NativeOrtbResponse.Video>()
    val data = mutableListOf<PreparedNativeAsset.Data>()
    val assetClickTrackers = mutableMapOf<Int, List<String>>()
    for (asset in assets.objects()) {
        // An asset without an id gets -1. An asset with, say, both title and img lands in both
        // lists under the same id.
        val id = asset.optInt("id", -1)
        val assetLink = asset.optJSONObject("link")
        val link = assetLink?.optStringOrNull("url")
        // A later asset with the same id replaces earlier click trackers under that id.
        assetLink?.optJSONArray("clicktrackers")?.strings()?.let { assetClickTrackers[id] = it }
        asset.optJSONObject("title")?.optStringOrNull("text")?.let { titles += PreparedNativeAsset.Title(id, link, it) }
        asset.optJSONObject("img")?.let { img ->
            img.optStringOrNull("url")?.let {
                // A width or height that is missing, zero or negative becomes null.
                images += NativeOrtbResponse.Image(id, link, it, img.optInt("w").takeIf { w -> w > 0 }, img.optInt("h").takeIf { h -> h > 0 })
            }
        }
        asset.optJSONObject("video")?.optStringOrNull("vasttag")?.let { videos += NativeOrtbResponse.Video(id, link, it) }
        // A data type that is missing or not positive becomes null.
        asset.optJSONObject("data")?.let { d ->
            d.optStringOrNull("value")?.let { data += PreparedNativeAsset.Data(id, link, it, d.optInt("type").takeIf { t -> t > 0 }) }
        }
    }
    val link = native.optJSONObject("link")
    // Impression event trackers fetched by image come first, followed by the plain imptrackers
    // strings.
    val impressionTrackers = native.optJSONArray("eventtrackers").objects()
        .filter {
            it.optInt("event") == NativeOrtbEventTrackerEventType.Impression &&
                it.optInt("method") == NativeOrtbEventTrackerMethodType.Image
        }
        .mapNotNull { it.optStringOrNull("url") } + native.optJSONArray("imptrackers").strings()
    return NativeOrtbResponse(
        titles, images, videos, data,
        link?.optStringOrNull("url"), link?.optJSONArray("clicktrackers").strings(), assetClickTrackers,
        impressionTrackers, native.optStringOrNull("privacy"),
    )
}
