/*
 * Holds the native assets of one ad keyed by request id, each kind in its own map. A Video carries
 * its VAST Ad instead of a URL.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad

/**
 * A native asset ready to show, by its request id; [link] is where a click on it leads (null: the
 * ad's own link).
 */
sealed class PreparedNativeAsset<T>(val id: Int, val link: String?) {
    /**
     * T is String for title, image and data assets and Unit for video.
     */
    class Title(id: Int, link: String?, val text: String) : PreparedNativeAsset<String>(id, link)

    /** [precachedAssetUri]: the downloaded image. */
    class Image(id: Int, link: String?, val precachedAssetUri: String, val width: Int?, val height: Int?) :
        PreparedNativeAsset<String>(id, link)

    class Data(id: Int, link: String?, val value: String, val type: Int?) : PreparedNativeAsset<String>(id, link)

    /**
     * The constructor and vastAd are internal, so only this module can build a Video or read its
     * ad.
     */
    class Video internal constructor(id: Int, link: String?, internal val vastAd: Ad) : PreparedNativeAsset<Unit>(id, link)
}

/**
 * The prepared assets of a native ad, each kind by asset id.
 */
class PreparedNativeAssets(
    val titles: Map<Int, PreparedNativeAsset.Title>,
    val images: Map<Int, PreparedNativeAsset.Image>,
    val videos: Map<Int, PreparedNativeAsset.Video>,
    val data: Map<Int, PreparedNativeAsset.Data>,
)
