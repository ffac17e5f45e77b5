/*
 * Fetches a bid for one ad placement by POSTing a JSON request to the bid endpoint and handing the
 * response body, or null, to a caller-supplied callback. postBidRequest gathers placement and SDK
 * settings into BidRequestParams, then launches a coroutine on the main dispatcher that calls
 * fetchBidRequest. Running jobs are tracked per format and placement so that a second request for
 * the same pair is dropped while the first is still active. fetchBidRequest returns null for every
 * failure path: no endpoint, non-OK status or any exception.
 */
package com.moloco.sdk.adapter

import android.app.Activity
import android.net.Uri

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Moloco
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BidRequest {

    private val TAG = BidRequest::class.java.simpleName

    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Keyed by format and placement; entries are overwritten by the next launch and are never
     * removed here.
     */
    private val bidRequestJobs: MutableMap<String, Job> = mutableMapOf()
    /**
     * Read once when the object is initialised, so the same settings object serves every request
     * and is also what fetchBidRequest logs.
     */
    private val privacySettings = MolocoPrivacy.privacySettings

    /**
     * The purpose of this method is to fetch the bid data from the Moloco servers.
     * This method can be called to fetch bid for every ad format, such as
     * - Banner,
     * - MREC,
     * - Interstitial, and
     * - Rewarded
     */
    fun postBidRequest(
        activity: Activity,
        adFormatType: AdFormatType,
        placementId: String,
        userId: String?,
        displayManagerName: String,
        displayManagerVersion: String,
        bid: (String?) -> Unit,
    ) {
        // The format's toLowercase() text and placementId are joined with a hyphen, so one
        // placement requested under two formats gets two separate job slots.
        val bidRequestJobsKey = "${adFormatType.toLowercase()}-$placementId"

        // if the job is already running, ignore it
        if (bidRequestJobs[bidRequestJobsKey]?.isActive == true) {
            MolocoLogger.info(TAG, "Ignoring job for placementId $placementId as it is already running")
            return
        }

        // Missing app, publisher, platform or ad unit name values become empty strings rather than
        // aborting the request.
        val bidRequestParams = BidRequestParams(
            context = activity,
            appId = Moloco.getAppId() ?: "",
            publisherId = Moloco.getPublisherId() ?: "",
            platformId = Moloco.getPlatformId() ?: "",
            adUnitId = placementId,
            adUnitName = Moloco.getAdUnitName(placementId) ?: "",
            ad = when(adFormatType) {
                // Banner and MREC both map to the banner ad type and differ only in size: 320x50
                // dp versus 300x250 dp.
                AdFormatType.BANNER -> AdType.Banner(wDp = 320, hDp = 50)
                AdFormatType.MREC -> AdType.Banner(wDp = 300, hDp = 250)
                AdFormatType.INTERSTITIAL -> AdType.Interstitial
                AdFormatType.REWARDED -> AdType.Rewarded
            },
            bidFloor = Moloco.getBidFloor(placementId)?.toDouble(),
            countryISO3166_1_alpha_3 = Moloco.country_iso_3166_1_alpha_3,
            region_iso_3166_2 = Moloco.region_iso_3166_2,
            userId = userId,
            privacySettings = privacySettings,
            displayManagerName = displayManagerName,
            displayManagerVersion = displayManagerVersion
        )

        // The callback and the job body run on the main thread because the scope uses
        // Dispatchers.Main.
        bidRequestJobs[bidRequestJobsKey] = scope.launch {
            val timeoutMillis = 5000L
            val bidData = fetchBidRequest(
                sdkVersion = "1.2.0",
                adFormat = adFormatType,
                bidRequestParams = bidRequestParams,
                timeoutMillis = timeoutMillis,
                isTestMode = placementId == "moloco_test_placement"
            )
            // Cancelling marks the job inactive before the callback runs; because bid is not
            // suspending, it still executes.
            this.cancel() // cancel the job

            bid(bidData)
        }
    }

    suspend fun fetchBidRequest(
        sdkVersion: String,
        adFormat: AdFormatType,
        bidRequestParams: BidRequestParams,
        timeoutMillis: Long,
        isTestMode: Boolean = false
    ): String? {
        MolocoLogger.info(TAG, "User settings ${adFormat.toLowercase()} ${bidRequestParams.adUnitId}: isUserConsent: ${privacySettings.isUserConsent}, isAgeRestrictedUser: ${privacySettings.isAgeRestrictedUser}, isDoNotSell: ${privacySettings.isDoNotSell}, userId: ${bidRequestParams.userId}")

        try {
            val endpoint: String?
            if (isTestMode) {
                endpoint = "https://bidfnt-us.ads.example/aequus"
            } else {
                // Null here means the SDK has no bid endpoint yet, which the log below attributes
                // to missing initialization.
                endpoint = Moloco.getBidRequestEndpoint()
            }
            if (endpoint == null) {
                MolocoLogger.info(TAG, "Bid request endpoint is unavailable: make sure Moloco SDK is initialized.")
                return null
            }

            // the appId is appended as a query parameter
            val urlString = Uri.parse(endpoint)
                .buildUpon()
                .appendQueryParameter("appId", bidRequestParams.appId)
                .build()
                .toString()

            val response: HttpResponse = HttpClient().post {
                url(urlString)
                // Timeout errors thrown by the client fall into the catch block and yield null.
                requestTimeoutMillis(timeoutMillis)
                contentType(ContentType.Application.Json)
                headers {
                    append("X-Moloco-User-Agent", "MolocoSDK/$sdkVersion")
                }

                if (isTestMode) {
                    MolocoLogger.warn(TAG, "Using test placement ID ${bidRequestParams.adUnitId} for $adFormat Bid Requests", showToast = true)
                    setBody(BidSampleRequests.testPlacementIdRequestBody(this, adFormat))
                } else {
                    // The JSON body is built on the IO dispatcher, then the request continues on
                    // the caller's context.
                    setBody(withContext(Dispatchers.IO) {
                        generateBidRequest(bidRequestParams).toString().also {
                            MolocoLogger.info(TAG, "Bid request for $adFormat: \n$it")
                        }
                    })
                }
            }

            // The body is read before the status check, so error responses are logged as well.
            val bodyString = response.bodyAsText()
            MolocoLogger.info(TAG, "Bid response body for $adFormat: \n$bodyString")
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // returns null.
            if (response.status == HttpStatusCode.OK) {
                return bodyString
            } else {
                MolocoLogger.info(TAG, "Fetch bid request for $adFormat status code is: ${response.status}")
                return null
            }
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Fetch bid request", e)
            return null
        }
    }
}
