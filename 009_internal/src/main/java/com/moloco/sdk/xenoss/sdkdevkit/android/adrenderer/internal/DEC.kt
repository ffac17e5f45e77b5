/*
 * Holds the default end card's data and swaps its remote icon for a cached local file before the
 * ad uses it.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

/**
 * The default end card: the app's icon, name and call to action, shown after the video; a click
 * opens [clickThroughUrl], the ad's click-through.
 */
data class DEC(
    val appIconUri: String?,
    val appName: String?,
    val cta: String?,
    val clickThroughUrl: String? = null,
)

/**
 * Downloads the end card's icon so that it shows from the cache.
 */
internal class DECLoaderImpl(private val mediaCacheRepository: MediaCacheRepository) : DECLoader {
    override suspend fun invoke(decToLoad: DEC): DEC {
        // With no icon URL, the card is returned unchanged.
        val iconUrl = decToLoad.appIconUri ?: return decToLoad
        // A cached file turns the icon into a file URI; NotFound, Error or any other result keeps
        // the original URL and only logs.
        return when (val result = mediaCacheRepository.getMediaFile(iconUrl)) {
            is MediaCacheRepository.Result.File ->
                decToLoad.copy(appIconUri = result.file.toURI().toString())
            else -> {
                logD("End card icon $iconUrl could not be loaded")
                decToLoad
            }
        }
    }
}
