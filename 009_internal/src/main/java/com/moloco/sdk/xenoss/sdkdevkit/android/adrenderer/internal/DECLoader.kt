package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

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
