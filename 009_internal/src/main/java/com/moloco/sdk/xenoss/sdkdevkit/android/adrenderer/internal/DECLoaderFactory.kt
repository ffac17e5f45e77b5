package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.util.Log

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
