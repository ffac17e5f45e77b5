package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.core.content.getSystemService
import com.moloco.sdk.internal.MolocoLogger

internal class AudioServiceImpl(
    context: Context
) : AudioService {
    // cache audio manager for repeatable call to isMediaVolumeOnMute
    val audioManager: AudioManager? = try {
        // The application context keeps the cached service from holding an activity.
        context.applicationContext.getSystemService<AudioManager>()
    } catch (e: Exception) {
        // A failed lookup is logged and leaves audioManager null, so every later check reports
        // muted.
        MolocoLogger.error(TAG, "couldn't get android.media.AudioManager service", e)
        null
    }

    override fun isMediaVolumeOnMute(): Boolean {
        // by default we assume media as muted
        return if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.isStreamMute(StreamMusic) // Only SDK >= M has isStreamMute
            } else {
                audioManager.getStreamVolume(StreamMusic) == 0 // Do a poor-man's approximation for SDKs < M
            }
        } else {
            true
        }
    }
}
