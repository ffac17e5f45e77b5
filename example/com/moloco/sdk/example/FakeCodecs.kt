/*
 * Registers two fake software decoders, one H.264 and one AAC-LC, so that the SDK's video player
 * can play under Robolectric. HostSession calls install once per session, after starting the app
 * process. The video decoder copies its input to its output unchanged. The audio decoder ignores
 * its input and writes zeroed PCM sized to one AAC frame for the configured channel count, so
 * playback timing keeps moving.
 */
package com.moloco.sdk.example

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/**
 * Fake decoders for Robolectric: Robolectric's MediaCodecList is empty, and MediaCodec.createByCodecName works
 * only for names registered with ShadowMediaCodec. Both registrations are needed:
 *   ShadowMediaCodecList.addCodec(info)  -> ExoPlayer's MediaCodecUtil finds a decoder for the MIME type
 *   ShadowMediaCodec.addDecoder(name, …) -> MediaCodec.createByCodecName(name) works; CodecConfig.Codec "decodes"
 * Robolectric resets both after each test, so install them in @Before.
 */
object FakeCodecs {
    /**
     * Each name is used both in the codec list entry and in the decoder registration. The two must
     * match exactly for createByCodecName to find the codec that the list advertised.
     */
    const val AVC = "c2.robolectric.avc.decoder"
    const val AAC = "c2.robolectric.aac.decoder"

    fun install() {
        // H.264: passthrough (frames are never looked at; only presentation times matter)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(AVC).setIsEncoder(false).setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(false)
                        .setProfileLevels(listOf(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline,
                            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh).map {
                            // Every listed AVC profile is declared at the same level, AVCLevel51.
                            CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray())
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build()
                ).build()
        )
        // The buffers are 64 KiB each. The passthrough copies a whole input sample into the
        // output, so ByteBuffer.put throws BufferOverflowException if a sample is larger than the
        // output buffer.
        ShadowMediaCodec.addDecoder(AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            output.put(input)
        })

        // AAC-LC: emits 1024 samples of silence (16-bit mono) per access unit, so the audio clock advances right
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(AAC).setIsEncoder(false).setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
                        .setIsEncoder(false)
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.AACObjectLC; level = 0 }))
                        .build()
                ).build()
        )
        // The 8 KiB buffers hold the 1024 × channels × 2 bytes written per unit, which is 4096
        // bytes for stereo.
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(8 * 1024, 8 * 1024, AacSilence()))
    }

    private class AacSilence : ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Mono until onConfigured reads the channel count from the format.
         */
        private var channels = 1
        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            // A stereo format gives 2 channels, so each access unit then produces 4096 bytes of
            // silence.
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        }
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return                     // end-of-stream buffer
            // Marks the whole input as consumed; the compressed bytes are never read.
            input.position(input.limit())
            // Writes 1024 samples per channel at 2 bytes each, all zeros: 2048 bytes for mono,
            // 4096 for stereo.
            output.put(ByteArray(1024 * channels * 2))
        }
    }
}
