/*
 * Bundles the inputs for a bid request: the activity, app, publisher and ad unit identifiers, ad
 * type, privacy settings and display manager details.
 */
package com.moloco.sdk.adapter

import android.app.Activity

/**
 * Only bidFloor, country, region and userId may be null; every other value must be given when this
 * is constructed.
 */
class BidRequestParams(
    val activity: Activity,

    val appId: String,
    val publisherId: String,
    val platformId: String,

    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val bidFloor: Double?,

    val country: String?,
    val region: String?,
    val userId: String?,

    val privacySettings: MolocoPrivacy.PrivacySettings,

    val displayManagerName: String,
    val displayManagerVersion: String,
)
