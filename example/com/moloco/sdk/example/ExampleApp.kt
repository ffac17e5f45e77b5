package com.moloco.sdk.example

import com.moloco.sdk.Init.SDKInitResponse.AdUnit.InventoryType
import com.moloco.sdk.Init.SDKInitResponse.AdUnit.Native
import com.moloco.sdk.stubs.AdServerStandIn

/**
 * The app that the example host (and the tests) run as: its key and the ad units the stand-in's
 * init response lists for it.
 */
object ExampleApp {
    const val APP_KEY = "example-app-key"

    /**
     * defaultAdUnit builds these ids by name, so renaming a unit here means changing it there too.
     */
    val app = AdServerStandIn.App(
        appKey = APP_KEY,
        appId = "example-app",
        adUnits = listOf(
            AdServerStandIn.AdUnit("banner-unit", InventoryType.BANNER),
            AdServerStandIn.AdUnit("interstitial-unit", InventoryType.INTERSTITIAL),
            AdServerStandIn.AdUnit("rewarded-unit", InventoryType.REWARD_VIDEO),
            AdServerStandIn.AdUnit("native-small-unit", InventoryType.NATIVE, Native.Type.LOGO),
            AdServerStandIn.AdUnit("native-image-unit", InventoryType.NATIVE, Native.Type.IMAGE),
            AdServerStandIn.AdUnit("native-video-unit", InventoryType.NATIVE, Native.Type.VIDEO),
        ),
    )

    /** The ad unit the example uses for a format when none is given. */
    fun defaultAdUnit(format: String, template: String): String = when (format) {
        "banner", "leader", "mrec" -> "banner-unit"
        "interstitial" -> "interstitial-unit"
        "rewarded" -> "rewarded-unit"
        "native" -> if (template.contains("small", ignoreCase = true)) "native-small-unit" else "native-video-unit"
        "nativebanner" -> "native-$template-unit"
        else -> "unknown-unit"
    }
}
