package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

/**
 * MediaCacheRepository is responsible for downloading and caching media files referenced in the DEC model.
 */
interface MediaCacheRepository {
    /**
     * Downloads and caches media files referenced in the DEC model.
     * @param url - URL of the media file.
     * @return File containing the media file data.
     */
    suspend fun getMediaFile(url: String): Result

    /**
     * Cleanup the cache.
     */
    fun tryCleanup()

    /**
     * Result of the media file download operation.
     */
    sealed class Result {
        // Only this case carries data. Error and NotFound are singleton objects with no details
        // attached.
        class File(val file: java.io.File) : Result()

        object Error : Result()

        object NotFound : Result()
    }
}
