package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.util.Log

/**
 * Loads media files referenced by the DEC model and stores them locally.
 * After the successful execution of invoke method, all media files are downloaded.
 */
interface DECLoader {
    /**
     * Loads media files referenced by the DEC model.
     * @param decToLoad - Dec model which references media files.
     * @return Dec model with updated media file references.
     */
    suspend operator fun invoke(decToLoad: DEC): DEC
}

/**
 * Creates a [DECLoader] backed by a [MediaCacheRepository].
 */
fun DECLoader(): DECLoader {
    return DECLoaderImpl(MediaCacheRepository())
}

private const val TAG = "DECLoaderImpl"

/**
 * Every debug message from this file is logged under the DECLoaderImpl tag.
 */
internal fun logD(e: String) {
    Log.d(TAG, e)
}
