/*
 * Supplies the SDK's init call, which takes a string and yields either a parsed InitResponse or a
 * String error inside Result. Two lazily built implementations sit side by side: one wraps an HTTP
 * client with a base path and a numeric timeout, and one answers from memory with a fixed
 * response. The factory at the end hands out the in-memory one, so every caller gets the same
 * response whatever string it passes.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.internal.protobuf.MolocoSdk
import xenoss.sdkdevkit.android.core.HttpClient

/**
 * Callers invoke an instance like a function, for example InitApi()(key), and must do so from a
 * coroutine because the call suspends.
 */
interface InitApi {
    suspend operator fun invoke(appKey: String): Result<MolocoSdk.InitResponse, String>
}

/**
 * Lazily created InitApi implementation backed by the HTTP client.
 */
private val instance: InitApiImpl by lazy {
    InitApiImpl("https://api-url/api/", 5000L, HttpClient())
}

/**
 * Mock InitApi that always returns a fixed init response.
 */
private val mockInitApi: InitApi by lazy {
    object : InitApi {
        override suspend fun invoke(
            sdkVersion: String,
        ): Result<MolocoSdk.InitResponse, String> {
            // Always succeeds with five ad units, all under the same app and segment; two of them
            // are interstitials, so a lookup by type alone can match more than one unit.
            return Result.Success(
                MolocoSdk.InitResponse.newBuilder()
                    .apply {
                        appId = "mock_app_id"
                        publisherId = "mock_publisher_id"
                        countryIso2Code = "UA"
                        addAllAdUnits(
                            listOf(
                                MolocoSdk.AdUnit.newBuilder().apply {
                                    id = "defaultBanner"
                                    appId = "mock_app_id"
                                    segmentId = "mock_segment_id_0"
                                    type = MolocoSdk.AdUnitType.BANNER
                                }.build(),
                                MolocoSdk.AdUnit.newBuilder().apply {
                                    id = "defaultMREC"
                                    appId = "mock_app_id"
                                    segmentId = "mock_segment_id_0"
                                    type = MolocoSdk.AdUnitType.MREC
                                }.build(),
                                MolocoSdk.AdUnit.newBuilder().apply {
                                    id = "defaultInterstitial"
                                    appId = "mock_app_id"
                                    segmentId = "mock_segment_id_0"
                                    type = MolocoSdk.AdUnitType.INTERSTITIAL
                                }.build(),
                                MolocoSdk.AdUnit.newBuilder().apply {
                                    id = "mock_adunit_id_int_1"
                                    appId = "mock_app_id"
                                    segmentId = "mock_segment_id_0"
                                    type = MolocoSdk.AdUnitType.INTERSTITIAL
                                }.build(),
                                MolocoSdk.AdUnit.newBuilder().apply {
                                    id = "defaultRewarded"
                                    appId = "mock_app_id"
                                    segmentId = "mock_segment_id_0"
                                    type = MolocoSdk.AdUnitType.REWARD_VIDEO
                                }.build(),
                            ),
                        )
                    }
                    .build(),
            )
        }
    }
}

/**
 * Returns the same lazily built object on every call, so the canned response is created once and
 * then shared.
 */
internal fun InitApi(): InitApi = mockInitApi
