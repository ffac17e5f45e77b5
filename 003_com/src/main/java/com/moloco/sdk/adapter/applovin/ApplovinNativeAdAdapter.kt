/*
 * Loads a native ad for mediation and keeps a reference to it so it can be released later.
 * loadAndShow logs the request, stores the ad, then hands loading to the ad's loadAd extension
 * along with the user ID and display-manager details. destroy releases whichever ad was stored
 * last; before any load it does nothing.
 */
package com.moloco.sdk.adapter.applovin

import android.content.Context
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.NativeAdForMediation

internal class ApplovinNativeAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    private var nativeAd: NativeAdForMediation? = null

    fun loadAndShow(
        adUnitId: String,
        adFormatType: AdFormatType,
        nativeAd: NativeAdForMediation,
        context: Context,
        loadListener: AdLoad.Listener,
        mediationType: MediationType,
        bidToken: String = ""
    ) {
        MolocoLogger.adapter(
            logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $adUnitId"
        )
        // Storing the ad before loading lets destroy release it even if loading has not finished.
        this.nativeAd = nativeAd

        // Load results go to loadListener rather than being returned here.
        nativeAd.loadAd(
            context,
            adFormatType,
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            loadListener,
            mediationType,
            bidToken,
            nativeAd.nativeAdOrtbRequestRequirements
        )
    }

    fun destroy() {
        nativeAd?.destroy()
        // Clearing the field makes repeated destroy calls no-ops.
        nativeAd = null
    }
}
