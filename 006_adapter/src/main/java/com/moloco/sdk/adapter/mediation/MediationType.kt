package com.moloco.sdk.adapter.mediation

import androidx.annotation.Keep

/**
 * Defines the types of mediation sources supported, including both custom and official integrations
 * with various ad mediation platforms. This enum provides a way to identify and handle different
 * mediation sources within the application.
 *
 * @property mediator A descriptive string representing the mediation source (e.g., "Custom_Moloco",
 * "MAX").
 */
@Keep
enum class MediationType(val mediator: String) {
    CUSTOM_MOLOCO("Custom_Moloco"),
    CUSTOM_MAX("Custom_MAX"),
    CUSTOM_LEVELPLAY("Custom_LevelPlay"),
    CUSTOM_ADMOB("Custom_AdMob"),
    MAX_OFFICIAL("MAX"),
    LEVELPLAY_OFFICIAL("LevelPlay"),
    ADMOB_OFFICIAL("AdMob");

    /**
     * Custom integrations return the given init endpoint unchanged; official ones ignore it and
     * return a fixed URL.
     */
    fun endpoint(sdkInitEndpoint: String): String {
        // No else branch, so any new entry must be mapped here.
        return when (this) {
            CUSTOM_MOLOCO, CUSTOM_MAX, CUSTOM_LEVELPLAY, CUSTOM_ADMOB -> sdkInitEndpoint
            MAX_OFFICIAL -> MAX_BID_REQUEST_ENDPOINT
            LEVELPLAY_OFFICIAL -> LEVELPLAY_BID_REQUEST_ENDPOINT
            ADMOB_OFFICIAL -> ADMOB_BID_REQUEST_ENDPOINT
        }
    }

    /**
     * Only the four custom types allow the test server; official integrations never do.
     */
    fun supportsTestServer(): Boolean {
        return when (this) {
            CUSTOM_MOLOCO, CUSTOM_MAX, CUSTOM_LEVELPLAY, CUSTOM_ADMOB -> true
            MAX_OFFICIAL, LEVELPLAY_OFFICIAL, ADMOB_OFFICIAL -> false
        }
    }
}

/**
 * MediationType.endpoint returns these for official types only; custom types never reach them.
 */
internal const val MAX_BID_REQUEST_ENDPOINT = "https://sdkfnt.adnet.example/mediations/max"
internal const val LEVELPLAY_BID_REQUEST_ENDPOINT =
    "https://sdkfnt.adnet.example/mediations/levelplay"
internal const val ADMOB_BID_REQUEST_ENDPOINT =
    "https://sdkfnt.adnet.example/mediations/admob"
