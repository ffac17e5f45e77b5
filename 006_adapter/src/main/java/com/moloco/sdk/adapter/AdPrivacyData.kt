/*
 * Holds an advertising id and whether limit ad tracking is on.
 */
package com.moloco.sdk.adapter

public class AdPrivacyData(public val id: String, public val isLimitAdTrackingEnabled: Boolean)
