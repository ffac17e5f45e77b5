/*
 * Runs SDK initialization over HTTP and reports the outcome for tracking. InitServiceImpl calls
 * InitApi, which gathers device and app info and the stored user id and builds the query URL. It
 * then sends a GET with a timeout and the SDK version header, and either parses the protobuf body
 * or maps the status to an error. Any exception along the way becomes a failure with
 * INIT_REQUEST_ERROR instead of being thrown. The service passes the region on success, or the
 * failure code, to InitTrackingApi, then returns the same result unchanged.
 */
package com.moloco.sdk.internal.services.init

import android.net.Uri
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.Error
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeoutMillis
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.jvm.javaio.toInputStream

private const val TAG = "InitApi"

/**
 * Asks the SDK's server for the app's configuration.
 */
internal interface InitApi {
    suspend operator fun invoke(appKey: String, mediationInfo: MediationInfo?): Result<SDKInitResponse, Error>
}

/**
 * GET {initBaseUrl}/init with the app key, SDK version, mediator, app and device in the query; the
 * server answers an [SDKInitResponse] as binary protobuf, or refuses an unknown app key.
 */
internal class InitApiImpl(
    private val generalDeviceInfoService: DeviceInfoService,
    private val appInfoService: AppInfoService,
    private val userTrackerService: UserTrackerService,
    private val sdkVersion: String,
    private val initBaseUrl: String,
    private val initConfigTimeoutMs: Long,
    private val client: HttpClient,
) : InitApi {
    /**
     * Every path returns a Result. Device info, app info and the user id are gathered inside the
     * try, so failures there also become failures here.
     */
    override suspend fun invoke(appKey: String, mediationInfo: MediationInfo?): Result<SDKInitResponse, Error> {
        return try {
            val deviceInfo = generalDeviceInfoService()
            val appInfo = appInfoService()
            // appendQueryParameter percent-encodes each value; a null mediator or app version
            // becomes an empty string, so every key is always present.
            val url = Uri.parse("$initBaseUrl/init").buildUpon()
                .appendQueryParameter("app_key", appKey)
                .appendQueryParameter("sdk_version", sdkVersion)
                .appendQueryParameter("mediator", mediationInfo?.mediator ?: "")
                .appendQueryParameter("bundle", appInfo.bundle)
                .appendQueryParameter("app_version", appInfo.appVersion ?: "")
                .appendQueryParameter("os", deviceInfo.osType)
                .appendQueryParameter("os_version", deviceInfo.osVersion)
                .appendQueryParameter("device_model", deviceInfo.model)
                .appendQueryParameter("user_id", userTrackerService.userId())
                .build().toString()
            // The request is bounded by initConfigTimeoutMs; a timeout throws and ends up in the
            // catch.
            val response = client.get(url) {
                requestTimeoutMillis(initConfigTimeoutMs)
                header("X-Moloco-SDK-Version", sdkVersion)
            }
            when (response.status) {
                // Only a 200 response parses the body; a malformed body throws from parseFrom and
                // also ends up in the catch.
                HttpStatusCode.OK -> Result.Success(SDKInitResponse.parseFrom(response.bodyAsChannel().toInputStream()))
                // 401, 403 and 404 are treated as an invalid app key; the error code stays the
                // HTTP status.
                HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden, HttpStatusCode.NotFound ->
                    Result.Failure(Error("Initialization failed: the app key $appKey is not valid", response.status.value))
                else -> Result.Failure(Error("Initialization failed: the server answered ${response.status.value}", response.status.value))
            }
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "init request", e)
            // Falls back to toString when the exception has no message.
            Result.Failure(Error("Initialization failed: ${e.message ?: e.toString()}", INIT_REQUEST_ERROR))
        }
    }

    private companion object {
        /** The tracked error code of a request that got no answer. */
        const val INIT_REQUEST_ERROR = -1
    }
}

/**
 * Initializes the SDK against its server once per app key and reports how it went.
 */
internal interface InitService {
    suspend fun performInit(appKey: String, mediationInfo: MediationInfo?): Result<SDKInitResponse, Error>
}

internal class InitServiceImpl(
    private val initApi: InitApi,
    private val initTrackingApi: InitTrackingApi,
) : InitService {
    /**
     * Tracking is invoked before returning and only receives the region on success; the caller
     * gets exactly the InitApi result.
     */
    override suspend fun performInit(appKey: String, mediationInfo: MediationInfo?): Result<SDKInitResponse, Error> {
        val result = initApi(appKey, mediationInfo)
        when (result) {
            is Result.Success -> initTrackingApi(Result.Success(Unit), result.value.region)
            is Result.Failure -> initTrackingApi(Result.Failure(result.value.failureCode))
        }
        return result
    }
}
