package com.moloco.sdk.adapter.applovin

import com.applovin.sdk.AppLovinSdk

object Version {
    /**
     * Get AppLovin SDK's version.
     */
    fun getApplovinSdkVersion(): String {
        return AppLovinSdk.VERSION
    }

    /**
     * const is inlined into callers, so rebuild them after changing this.
     */
    const val applovinAdapterVersion = "3.7.2.0" // Adapter Version
}
