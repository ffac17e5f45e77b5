/*
 * Sends GET requests that outlive the process by handing each URL to WorkManager as one-time work.
 * send puts the URL in the input data, sets exponential backoff and enqueues the request on a
 * WorkManager that is initialized on first use if the app has not done so. The worker later
 * fetches the URL with the shared Ktor client and asks for a retry on any non-2xx status or
 * exception. Both factory functions return the same lazily created instance, so persistent and
 * best-attempt delivery behave alike.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.android_context.getApplicationContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.util.concurrent.TimeUnit

/**
 * Sends a GET request to a URL.
 */
interface HttpRequestClient {
    fun send(url: String)
}

/**
 * A GET request that is kept (WorkManager persists it) and retried until it is sent.
 */
interface PersistentHttpRequest : HttpRequestClient

private const val TAG = "PersistentHttpRequest"
private const val KEY_URL = "url"
/**
 * The initial backoff: with the EXPONENTIAL policy WorkManager waits about 10 s, 20 s, 40 s and so
 * on between attempts, up to its own maximum backoff.
 */
private const val RETRY_BACKOFF_SECONDS = 10L

/**
 * Built on first use from the stored application context, so the context holder must be filled
 * before the first send.
 */
private val instance by lazy { WorkManagerPersistentHttpRequest(getApplicationContext()) }

fun PersistentHttpRequest(): PersistentHttpRequest = instance

/**
 * Best attempt delivery: the same persistent request, kept until it is sent.
 */
fun BestAttemptPersistentHttpRequest(): HttpRequestClient = instance

internal class WorkManagerPersistentHttpRequest(private val context: Context) : PersistentHttpRequest {

    private val workManager: WorkManager by lazy {
        // The SDK is a library: WorkManager is started for the SDK's context when the app has
        // not started it.
        if (!WorkManager.isInitialized()) {
            // Initialized with a default Configuration only when nothing else has done it, because
            // WorkManager.initialize throws once WorkManager is already initialized.
            WorkManager.initialize(context, Configuration.Builder().build())
        }
        WorkManager.getInstance(context)
    }

    override fun send(url: String) {
        // No unique name and no constraints are set. Every call enqueues a separate request, even
        // for the same URL, and the request runs whether or not a network is up.
        val request = OneTimeWorkRequestBuilder<PersistentHttpRequestWorker>()
            .setInputData(workDataOf(KEY_URL to url))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RETRY_BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build()
        workManager.enqueue(request)
    }
}

/**
 * Sends one kept request; any failure (no connection, an error status) asks WorkManager to run it
 * again later.
 */
class PersistentHttpRequestWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A request without a URL can never succeed, so it fails for good instead of retrying.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        return try {
            val status = HttpClient().get(url).status
            // Any 2xx status counts as sent; every other status is retried with the growing
            // backoff delay.
            if (status.isSuccess()) {
                Result.success()
            } else {
                MolocoLogger.info(TAG, "$url answered $status, retrying later")
                Result.retry()
            }
        } catch (e: Exception) {
            MolocoLogger.info(TAG, "$url failed ($e), retrying later")
            // Exceptions, timeouts included, retry as well, so a URL that keeps failing stays
            // queued and is retried with ever longer delays.
            Result.retry()
        }
    }
}
