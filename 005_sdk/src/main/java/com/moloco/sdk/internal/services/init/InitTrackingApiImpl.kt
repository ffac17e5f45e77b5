/*
 * Reports the SDK initialization outcome by building a region-specific URL from an endpoint
 * template and handing it to the HTTP client. invoke logs the status, maps the region to a host
 * string, fills the {{region}} placeholder, appends the package name, status and, on failure, any
 * error code, then sends it. Exceptions are logged, not rethrown.
 */
package com.moloco.sdk.internal.services.init

import android.net.Uri
import com.moloco.sdk.Init.SDKInitResponse.Region
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient

private const val TAG = "InitTrackingApiImpl"

internal class InitTrackingApiImpl(
    private val endpoint: String,
    private val applicationPackageName: String,
    private val httpRequestClient: HttpRequestClient
) : InitTrackingApi {

    private fun logInitStatus(initStatus: Result<Unit, Int>) {
        when (initStatus) {
            is Result.Success -> MolocoLogger.debug(TAG, "Reporting InitTracking success")
            is Result.Failure -> MolocoLogger.debug(TAG, "Reporting InitTracking failure: ${initStatus.value}")
        }
    }

    override operator fun invoke(initStatus: Result<Unit, Int>, region: Region) {
        try {
            logInitStatus(initStatus)

            // A region that maps to null skips the report entirely, with nothing sent.
            region.stringify()?.let { stringRegion ->
                var builder = Uri.parse(endpoint.replace("{{region}}", stringRegion, ignoreCase = false))
                    .buildUpon()
                    .appendQueryParameter("package_name", applicationPackageName)
                    .appendQueryParameter("status", if (initStatus is Result.Success) "true" else "false")

                if (initStatus is Result.Failure) {
                    // For example, Failure(42) yields status=false&err_code=42; a null code adds
                    // no err_code.
                    initStatus.value?.let { errorCode ->
                        builder = builder.appendQueryParameter("err_code", errorCode.toString())
                    }
                }
                builder.build().let { preparedUrl -> httpRequestClient.send(preparedUrl.toString()) }
            } ?: return

        } catch (e: Exception) {
            // Logging here keeps a reporting failure from reaching the caller.
            MolocoLogger.error(TAG, "invoke()", e)
        }

    }

    companion object {
        private const val Asia = "asia"

        // Regions without a tracking host yield null and are not reported.
        private fun Region.stringify(): String? = when (this) {
            Region.US -> "us"
            Region.EU -> "eu"
            Region.ASIA -> Asia
            // INDIA uses the same asia host as ASIA.
            Region.INDIA -> Asia
            else -> null
        }
    }
}
