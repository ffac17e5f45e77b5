/*
 * Reads mute state, ringer mode and music-stream volume from the system AudioManager, which is
 * looked up once through the application context. If that lookup throws, the error is logged and
 * each property falls back to a default: not muted, NORMAL ringer mode and volume 0.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.moloco.sdk.internal.MolocoLogger

internal class AudioService(context: Context) : AudioState {

    private val audioManager: AudioManager? = try {
        ContextCompat.getSystemService(context.applicationContext, AudioManager::class.java)
    } catch (e: Exception) {
        MolocoLogger.error("AudioService", "couldn't get android.media.AudioManager service", e)
        null
    }

    override val isMuted: Boolean
        get() {
            var systemMute = false
            audioManager?.let {
                // On API 23 and newer, the stream's own mute flag is read; on older releases, a
                // music volume of 0 counts as muted.
                systemMute = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    it.isStreamMute(AudioManager.STREAM_MUSIC)
                } else {
                    val currentVolume = it.getStreamVolume(AudioManager.STREAM_MUSIC)
                    currentVolume == 0
                }
            }
            return systemMute
        }

    override val ringerMode: RingerMode
        get() {
            return when (audioManager?.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> RingerMode.SILENT
                AudioManager.RINGER_MODE_VIBRATE -> RingerMode.VIBRATE
                // Normal, unsupported or unavailable ringer mode
                else -> RingerMode.NORMAL
            }
        }

    override val volume: Int
        get() {
            // This is the raw stream index, not scaled against the stream's maximum.
            return audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        }

}
