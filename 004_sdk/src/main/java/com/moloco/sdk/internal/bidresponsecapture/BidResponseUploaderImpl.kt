/*
 * Uploads raw bid responses as JSON to a URL chosen by a gate, in the background, and records
 * metrics for each upload. uploadBidResponse asks BidResponseGate whether to capture and, if it
 * returns a config, launches a coroutine on the injected scope. That coroutine builds an
 * UploadBidResponseRequest, POSTs it to config.url and records metrics tagged with the ad format:
 * one attempt, then one success or failure. The caller gets back the launched Job, or null when
 * nothing was scheduled.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricType
import com.moloco.sdk.internal.client_metrics_data.MetricTag
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Handles async upload of raw bid response via Ktor [HttpClient].
 */
internal class BidResponseUploaderImpl(
    private val httpClient: HttpClient,
    private val gate: BidResponseGate,
    private val publisherIdProvider: () -> String?,
    private val scope: CoroutineScope = BidResponseUploadScope.create(),
) : BidResponseUploader {

    /**
     * Returns the upload Job so callers can join or cancel it, or null when the gate declines, the
     * response is null, or scheduling throws.
     */
    override fun uploadBidResponse(
        rawBidResponseJson: String?,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ): Job? {
        return try {
            // The gate runs before the null check, so it sees every call, including ones without a
            // raw response.
            val config = gate.capture(rawBidResponseJson) ?: return null
            if (rawBidResponseJson == null) return null

            scope.launch {
                // This is recorded before the try block, so each launched upload counts one
                // attempt even if building or sending the request fails.
                recordUploadMetric(
                    metricsRecorder = metricsRecorder,
                    count = ClientMetricType.BidResponseUploadAttempt,
                    adFormatType = adFormatType,
                )
                try {
                    val body = UploadBidResponseRequest(
                        rawBidResponse = rawBidResponseJson,
                        errorCode = errorCode,
                        publisherId = publisherIdProvider().takeUnless { it.isNullOrBlank() },
                    )
                    val json = Json.encodeToString(body)

                    MolocoLogger.info(
                        TAG,
                        "POST bid response → ${config.url} (${rawBidResponseJson.length} chars, error_code=$errorCode)"
                    )

                    val response = httpClient.post(config.url) {
                        setBody(json)
                        contentType(ContentType.Application.Json)
                        // This limits each POST to TIMEOUT_MS (5 seconds). A timeout throws and is
                        // counted as a failure below.
                        requestTimeout(TIMEOUT_MS)
                    }

                    val statusCode = response.status.value
                    MolocoLogger.info(TAG, "Bid response upload response: $statusCode")

                    // Only 2xx counts as success, so a redirect such as 302 or any error status
                    // records a failure.
                    if (statusCode in 200..299) {
                        recordUploadMetric(
                            metricsRecorder = metricsRecorder,
                            count = ClientMetricType.BidResponseUploadSuccess,
                            adFormatType = adFormatType,
                        )
                    } else {
                        recordUploadMetric(
                            metricsRecorder = metricsRecorder,
                            count = ClientMetricType.BidResponseUploadFailure,
                            adFormatType = adFormatType,
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope can cancel the coroutine. It is not
                    // logged or counted as a failure.
                    throw e
                } catch (e: Exception) {
                    MolocoLogger.error(TAG, "Bid response upload failed", e)
                    recordUploadMetric(
                        metricsRecorder = metricsRecorder,
                        count = ClientMetricType.BidResponseUploadFailure,
                        adFormatType = adFormatType,
                    )
                }
            }
        } catch (e: Throwable) {
            // Errors from the gate or from launch are swallowed here, so the caller never sees an
            // exception.
            MolocoLogger.error(TAG, "Failed to schedule bid response upload", e)
            null
        }
    }

    private fun recordUploadMetric(
        metricsRecorder: MetricsRecorder,
        count: ClientMetricType,
        adFormatType: AdFormatType,
    ) {
        // Tags the count with the ad format's enum constant name in lowercase.
        metricsRecorder.recordCountEvent(
            CountEvent(count.value).withTag(
                MetricTag.AdType.value,
                adFormatType.name.lowercase()
            )
        )
    }

    /**
     * This is the wire format of the upload body. The SerialName values fix the snake_case JSON
     * keys.
     */
    @Serializable
    data class UploadBidResponseRequest(
        @SerialName("raw_bid_response") val rawBidResponse: String,
        @SerialName("error_code") val errorCode: Int,
        @SerialName("publisher_id") val publisherId: String? = null,
    )

    companion object {
        private const val TAG = "BidResponseUploader"
        private const val TIMEOUT_MS: Long = 5000L
    }
}
