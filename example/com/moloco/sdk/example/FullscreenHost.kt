package com.moloco.sdk.example

import java.io.File

/**
 * Plays the user's and the device's part while a fullscreen ad shows: (filled in with the
 * fullscreen ad issues).
 */
object FullscreenHost {
    fun play(png: File, hidden: () -> Boolean) {
        runMainLooperUntil(30_000, hidden)
    }
}
