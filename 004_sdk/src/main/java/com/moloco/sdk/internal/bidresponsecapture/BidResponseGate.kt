package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Decides whether a given bid response should be captured and uploaded.
 */
internal class BidResponseGate(
    private val configProvider: () -> BidResponseCaptureConfig,
    private val random: () -> Double = { Random.nextDouble() },
) {
    // The count lives as long as this gate instance. Nothing shown here resets it.
    private val uploadCount = AtomicInteger(0)

    /**
     * Evaluates the gate for a single bid response. Returns the resolved
     * [BidResponseCaptureConfig] when the bid response should be captured (caller then
     * owns the upload pipeline) or `null` when it should be skipped. Side
     * effect: increments the per-session upload counter on a successful evaluation.
     */
    fun capture(rawBidResponseJson: String?): BidResponseCaptureConfig? {
        // This is checked before the config provider is called.
        if (rawBidResponseJson.isNullOrBlank()) return logSkip("no raw bid response captured")

        val config = configProvider()

        return when {
            !config.enabled -> logSkip("disabled; init response had no bid_response_collection_config")
            config.uploadUrl.isBlank() -> logSkip("enabled but upload_url is blank")
            else -> {
                val draw = random()
                when {
                    // draw is in [0, 1), so sampleRate 0.0 skips every response, 1.0 passes every
                    // response, and 0.25 passes about a quarter.
                    draw >= config.sampleRate -> {
                        logSkip("sampled out (draw=$draw, sample_rate=${config.sampleRate})")
                    }
                    // A slot is taken only after sampling passes, so sampled-out responses never
                    // use up the cap.
                    !tryAcquireSlot(config.maxUploadsPerSession) -> {
                        logSkip("cap of ${config.maxUploadsPerSession} reached")
                    }
                    else -> config
                }
            }
        }
    }

    private fun tryAcquireSlot(maxUploadsPerSession: Int): Boolean {
        // The compare-and-set loop keeps two concurrent callers from both taking the last slot, so
        // the count never exceeds the max. A max of 0 or less always fails.
        while (true) {
            val current = uploadCount.get()
            if (current >= maxUploadsPerSession) return false
            if (uploadCount.compareAndSet(current, current + 1)) return true
        }
    }

    private fun logSkip(reason: String): BidResponseCaptureConfig? {
        MolocoLogger.debug(TAG, "Skipping bid response upload: $reason")
        return null
    }

    private companion object {
        const val TAG = "BidResponseCaptureGate"
    }
}
