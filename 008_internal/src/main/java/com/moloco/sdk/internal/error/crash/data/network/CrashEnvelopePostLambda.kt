/*
 * Performs a single POST of a crash envelope to the given endpoint and maps the response through
 * the receiver's toSendResult. It tries to gzip the bytes through the receiver, then builds the
 * request with the Sentry envelope content type and an auth header when there is one. Cancellation
 * is rethrown, while any other exception is logged and becomes CrashSendResult.Retry.
 */
package com.moloco.sdk.internal.error.crash.data.network

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.core.setRequestTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** One attempt of posting crash envelope bytes, gzipped when possible, to the crash endpoint. */
internal class CrashEnvelopePostLambda(
    private val endpoint: String,
    private val envelope: ByteArray,
    private val receiver: CrashReportNetworkDataSource,
) {
    suspend fun runWithScope(scope: CoroutineScope): CrashSendResult = try {
        // Compress the envelope body with GZIP for transport.
        val gzipEnvelope = runCatching { receiver.gzip(envelope) }.getOrNull()
        val authHeader = receiver.sentryAuthHeader()
        MolocoLogger.info(
            tag = "CrashReportNetworkDataSource",
            message = "POST crash envelope → $endpoint " +
                "(${envelope.size} bytes" +
                (gzipEnvelope?.let { ", gzip ${it.size} bytes" } ?: "") +
                ", auth=${authHeader != null})",
        )
        val response: HttpResponse = receiver.httpClient().preparePost(endpoint) {
            method = HttpMethod.Post
            // Use pre-compressed GZIP body when available; fall back to raw bytes.
            setBody(gzipEnvelope ?: envelope)
            // Content-Encoding is added only together with the gzipped body, so raw bytes are
            // never labelled as gzip.
            if (gzipEnvelope != null) {
                headers { append(HttpHeaders.ContentEncoding, "gzip") }
            }
            contentType(ContentType.parse("application/x-sentry-envelope"))
            if (authHeader != null) {
                headers { append("X-Sentry-Auth", authHeader) }
            }
            // Limits this attempt to 10,000 ms (10 s).
            setRequestTimeout(10_000L)
        }.execute()
        MolocoLogger.info(
            tag = "CrashReportNetworkDataSource",
            message = "Crash envelope response: ${response.status.value} from $endpoint",
        )
        receiver.toSendResult(response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        MolocoLogger.error("CrashReportNetworkDataSource", "Crash report POST failed", e)
        // Treat exceptions as retryable.
        CrashSendResult.Retry
    }
}
