package com.moloco.sdk.internal

/**
 * Represents advertising identifier and privacy settings for ad targeting and tracking.
 *
 * Contains the advertising ID and the user's limit ad tracking preference.
 *
 * @property id The advertising identifier for the device.
 * @property isLimitAdTrackingEnabled Whether the user has limited ad tracking.
 */
class AdPrivacyData(
    val id: String,
    val isLimitAdTrackingEnabled: Boolean
)
