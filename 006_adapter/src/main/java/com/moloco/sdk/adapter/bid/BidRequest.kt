/*
 * Posts an OpenRTB bid request built from the bid parameters, app info and device info, and
 * returns the raw response body. The app id goes on the endpoint as a query parameter. The body is
 * sent as JSON with a 5 second request timeout and a header naming the display manager version.
 * Only a 200 response yields a body; every other status and every exception yields null, so
 * callers see the same null for no bid, server errors and network failures.
 */
package com.moloco.sdk.adapter.bid

import android.net.Uri

import com.moloco.sdk.adapter.AppInfoService
import com.moloco.sdk.adapter.DeviceInfoService
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeoutMillis

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

object BidRequest {

    /**
     * The log tag is the simple name of this object's class, so it follows the class name.
     */
    private val TAG = BidRequest::class.java.simpleName

    /**
     * Applied to each request through requestTimeoutMillis. A timeout surfaces as an exception and
     * therefore ends as null.
     */
    private const val TIMEOUT_MILLIS = 5000L

    /**
     * The purpose of this method is to fetch the bid data from the Moloco servers: the OpenRTB bid
     * request of [bidRequestParams] is posted to [bidRequestEndpoint]; the response body is
     * returned when the status is 200, null otherwise.
     */
    suspend fun fetchBidResponse(
        bidRequestEndpoint: String,
        bidRequestParams: BidRequestParams,
        appInfoService: AppInfoService,
        deviceInfoService: DeviceInfoService,
    ): String? {
        val adFormat = bidRequestParams.adFormatType
        val privacySettings = bidRequestParams.privacySettings
        MolocoLogger.info(TAG, "User settings ${adFormat.toLowercase()} ${bidRequestParams.adUnitId}: isUserConsent: ${privacySettings.isUserConsent}, isAgeRestrictedUser: ${privacySettings.isAgeRestrictedUser}, isDoNotSell: ${privacySettings.isDoNotSell}, userId: ${bidRequestParams.userId}")

        try {
            // the appId is appended as a query parameter
            val urlString = Uri.parse(bidRequestEndpoint)
                .buildUpon()
                .appendQueryParameter("appId", bidRequestParams.appId)
                .build()
                .toString()

            // The built request is turned into text with toString, and that same text is both
            // logged and posted as the body.
            val body = generateBidRequest(bidRequestParams, appInfoService, deviceInfoService).toString()
            MolocoLogger.info(TAG, "Bid request for $adFormat: \n$body")

            val response: HttpResponse = HttpClient().post {
                url(urlString)
                requestTimeoutMillis(TIMEOUT_MILLIS)
                contentType(ContentType.Application.Json)
                headers {
                    append("X-Moloco-User-Agent", "MolocoSDK/${bidRequestParams.displayManagerVersion}")
                }
                setBody(body)
            }

            val bodyString = response.bodyAsText()
            MolocoLogger.info(TAG, "Bid response body for $adFormat: \n$bodyString")
            // The body is read and logged for every status, but only 200 is returned. Any other
            // status, including other 2xx codes, gives null.
            if (response.status == HttpStatusCode.OK) {
                return bodyString
            } else {
                MolocoLogger.info(TAG, "Fetch bid request for $adFormat status code is: ${response.status}")
                return null
            }
        } catch (e: Exception) {
            // Every exception, including timeouts, ends as null.
            MolocoLogger.error(TAG, "Fetch bid request", e)
            return null
        }
    }
}
