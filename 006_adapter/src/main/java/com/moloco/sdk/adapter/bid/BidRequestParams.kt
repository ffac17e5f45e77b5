package com.moloco.sdk.adapter.bid

import android.content.Context
import androidx.annotation.Keep
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.bidrequest.Geo
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

/**
 * Common params for creating bid request.
 *
 */
@Keep
@Suppress("UsePropertyAccessSyntax")
class BidRequestParams @JvmOverloads constructor(
    val context: Context,
    val appId: String,
    val publisherId: String,
    val platformId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adFormatType: AdFormatType,
    val bidFloor: Double?,
    val bidToken: String,
    val geo: Geo,
    val userId: String?,
    val privacySettings: MolocoPrivacy.PrivacySettings,
    val displayManagerName: String,
    val displayManagerVersion: String,
    val mediationType: MediationType,
    /** The assets and trackers a native ad asks for; null for other formats. */
    val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements? = null,
)
