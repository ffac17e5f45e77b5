/*
 * Shared constants: the music stream ID and the audio service log tag.
 */
package com.moloco.sdk.internal.services

import android.media.AudioManager

internal const val StreamMusic = AudioManager.STREAM_MUSIC

internal const val TAG = "AudioServiceImpl"
