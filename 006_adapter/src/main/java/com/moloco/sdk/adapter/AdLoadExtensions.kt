/*
 * Loads an ad for an ad unit by fetching a bid and passing the bid data to AdLoad.load. The public
 * loadAd reads the session data for the ad unit, builds the request parameters, and allows at most
 * one active bid request per ad format and ad unit, tracked in bidRequestJobs. The private loadAd
 * fetches the bid response and shapes it per mediation type with prepareBidResponse and its JSON
 * extractors. Failures along this path are reported to the listener as bid failures.
 */
package com.moloco.sdk.adapter

import android.content.Context

import com.moloco.sdk.adapter.bid.BidRequest
import com.moloco.sdk.adapter.bid.BidRequestParams
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.common_adapter_internal.AdapterAccess
import com.moloco.sdk.common_adapter_internal.AdapterSessionData
import com.moloco.sdk.internal.Constants
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val TAG = "AdLoadExtensions"
/**
 * Both launches in this file run on MainScope, so every access to bidRequestJobs here runs on the
 * main thread, and the check and the store in loadAd cannot interleave, since no suspension point
 * lies between them.
 */
private val scope = MainScope()
/**
 * Entries are overwritten but never removed, so a finished job stays in the map until the next
 * request with the same key replaces it.
 */
private val bidRequestJobs: MutableMap<String, Job> = mutableMapOf()

/**
 * Returns the launched Job at once, and the result or failure reaches the listener later; bidToken
 * defaults to empty and the native requirements to null.
 */
fun AdLoad.loadAd(
    context: Context,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    displayManagerName: String,
    displayManagerVersion: String,
    listener: AdLoad.Listener?,
    mediationType: MediationType,
    bidToken: String = "",
    nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements? = null,
) = scope.launch {
    // A missing session or appId makes the let yield null, so the elvis branch reports the
    // failure; the other branches end in Unit and never reach it.
    AdapterAccess.sessionData(adUnitId)?.let { sessionData ->
        val appId = sessionData.appId ?: return@let null
        // Without an endpoint the load fails at once and no bid request starts.
        val endpoint = sessionData.bidRequestEndpoint ?: run {
            MolocoLogger.warn(TAG, "Bid request endpoint is unavailable: make sure Moloco SDK is initialized.")
            notifyLoadFailed(listener, adUnitId)
            return@launch
        }
        val bidRequestParams = createBidRequestParams(
            sessionData, context, appId, adFormatType, adUnitId, userId, MolocoPrivacy.privacySettings,
            displayManagerName, displayManagerVersion, mediationType, bidToken, nativeAdOrtbRequestRequirements
        )
        // For example, a format that lowercases to banner with unit u1 gives the key banner-u1, so
        // different formats of one unit can load side by side.
        val bidRequestJobsKey = "${adFormatType.toLowercase()}-$adUnitId"
        if (canStartNewBidRequest(bidRequestJobsKey)) {
            val bidRequestEndpoint = mediationType.endpoint(endpoint)
            MolocoLogger.info(TAG, "[loadAd] Loading adUnitId: $adUnitId with mediationType: $mediationType")
            loadAd(bidRequestParams, bidRequestJobsKey, bidRequestEndpoint, listener)
        } else {
            MolocoLogger.info("BidRequest", "Ignoring bid request job for adUnitId $adUnitId as it is already running")
            // A duplicate request made while the first is still active cancels only this outer
            // coroutine; the running request carries on, and this listener gets no callback.
            cancel("Only one adUnitId & adFormatType is allowed per bid request")
        }
    } ?: run {
        notifyLoadFailed(listener, adUnitId)
        return@launch
    }
}

private fun AdLoad.loadAd(
    bidRequestParams: BidRequestParams,
    bidRequestJobsKey: String,
    bidRequestEndpoint: String,
    listener: AdLoad.Listener?,
) {
    val adUnitId = bidRequestParams.adUnitId
    // This is launched in scope rather than as a child of the caller's coroutine, so it outlives
    // the outer launch; the stored Job is what canStartNewBidRequest checks.
    bidRequestJobs[bidRequestJobsKey] = scope.launch {
        val bidResponse = BidRequest.fetchBidResponse(bidRequestEndpoint, bidRequestParams, AppInfoService(), DeviceInfoService())
        // A null response counts as no fill and is reported as a bid failure.
        if (bidResponse == null) {
            MolocoLogger.info(TAG, "No fill. AdType: ${bidRequestParams.adFormatType}")
            notifyLoadFailed(listener, adUnitId)
            return@launch
        }
        val preparedBidResponse = prepareBidResponse(bidRequestParams.mediationType, bidResponse)
        if (preparedBidResponse == null) {
            MolocoLogger.error(TAG, "Ad Load failed because preparedBidResponse is null. mediationType: ${bidRequestParams.mediationType}, AdType: ${bidRequestParams.adFormatType}")
            notifyLoadFailed(listener, adUnitId)
            return@launch
        }
        load(preparedBidResponse, listener)
    }
}

private suspend fun prepareBidResponse(
    mediationType: MediationType,
    bidResponse: String,
): String? {
    // Official mediation types get one field pulled out of the bid JSON, while custom types
    // receive the whole response body; the when is exhaustive, so a new MediationType must be
    // handled here.
    return when (mediationType) {
        MediationType.LEVELPLAY_OFFICIAL -> adm(bidResponse)
        MediationType.MAX_OFFICIAL -> signalData(bidResponse)
        MediationType.ADMOB_OFFICIAL -> sdkRenderedAd(bidResponse)
        MediationType.CUSTOM_MAX,
        MediationType.CUSTOM_MOLOCO,
        MediationType.CUSTOM_LEVELPLAY,
        MediationType.CUSTOM_ADMOB -> bidResponse
    }
}

private fun adm(bidResponse: String): String? {
    return try {
        val bidResponseJson = JSONObject(bidResponse)
        // Only the first seatbid and its first bid are read. A body that is not JSON, a missing key
        // or an empty array throws, so the result is null.
        bidResponseJson.getJSONArray("seatbid")
            .getJSONObject(0)
            ?.getJSONArray("bid")
            ?.getJSONObject(0)
            ?.get("adm")
            .toString()
    } catch (e: Exception) {
        MolocoLogger.error(TAG, "Failed to extract adm from bid response: $bidResponse", e)
        null
    }
}

/**
 * Reads seatbid[0].bid[0].ext.signaldata, and toString turns a nested JSON value into its JSON
 * text; any missing level throws into the catch, so the result is null.
 */
private suspend fun signalData(bidResponse: String): String? {
    return try {
        val bidResponseJson = JSONObject(bidResponse)
        bidResponseJson.getJSONArray("seatbid")
            .getJSONObject(0)
            ?.getJSONArray("bid")
            ?.getJSONObject(0)
            ?.getJSONObject("ext")
            ?.get("signaldata")
            .toString()
    } catch (e: Exception) {
        MolocoLogger.error(TAG, "Failed to extract signal data from bid response: $bidResponse", e)
        null
    }
}

/**
 * Reads seatbid[0].bid[0].ext.sdk_rendered_ad.rendering_data, with the same first-element and
 * null-on-error rules as signalData.
 */
private suspend fun sdkRenderedAd(bidResponse: String): String? {
    return try {
        val bidResponseJson = JSONObject(bidResponse)
        bidResponseJson.getJSONArray("seatbid")
            .getJSONObject(0)
            ?.getJSONArray("bid")
            ?.getJSONObject(0)
            ?.getJSONObject("ext")
            ?.getJSONObject("sdk_rendered_ad")
            ?.get("rendering_data")
            .toString()
    } catch (e: Exception) {
        MolocoLogger.error(TAG, "Failed to extract rendering data from bid response: $bidResponse", e)
        null
    }
}

private fun canStartNewBidRequest(bidRequestJobsKey: String): Boolean {
    // True when no job is stored for the key or the stored job has completed or been cancelled.
    return bidRequestJobs[bidRequestJobsKey]?.isActive != true
}

/**
 * Every caller uses AD_LOAD_BID_FAILED, whatever the cause; a null listener makes this a no-op.
 */
private fun notifyLoadFailed(listener: AdLoad.Listener?, adUnitId: String) {
    listener?.onAdLoadFailed(
        MolocoAdError(
            Constants.MOLOCO,
            adUnitId,
            MolocoAdError.ErrorType.AD_LOAD_BID_FAILED
        )
    )
}

/**
 * A missing publisherId, platformId or adUnitName becomes an empty string, and bidFloor is
 * converted to Double only when it is present.
 */
private fun createBidRequestParams(
    sessionData: AdapterSessionData,
    context: Context,
    appId: String,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    privacySettings: MolocoPrivacy.PrivacySettings,
    displayManagerName: String,
    displayManagerVersion: String,
    mediationType: MediationType,
    bidToken: String,
    nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements?,
) = BidRequestParams(
    context = context,
    appId = appId,
    publisherId = sessionData.publisherId ?: "",
    platformId = sessionData.platformId ?: "",
    adUnitId = adUnitId,
    adUnitName = sessionData.adUnitName ?: "",
    adFormatType = adFormatType,
    bidFloor = sessionData.bidFloor?.toDouble(),
    bidToken = bidToken,
    geo = sessionData.geo,
    userId = userId,
    privacySettings = privacySettings,
    displayManagerName = displayManagerName,
    displayManagerVersion = displayManagerVersion,
    mediationType = mediationType,
    nativeAdOrtbRequestRequirements = nativeAdOrtbRequestRequirements,
)
