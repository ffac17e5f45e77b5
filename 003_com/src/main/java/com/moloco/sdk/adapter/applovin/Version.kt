package com.moloco.sdk.adapter.applovin

import com.applovin.sdk.AppLovinSdk

/**
 * Adapter version is a compile-time constant; the SDK version is read from AppLovinSdk on each
 * access.
 */
internal object Version {
    /**
     * Applovin Adapter version of current build
     */
    const val applovinAdapterVersion: String = "3.7.0.0"

    /**
     * Applovin SDK version that current implemented
     */
    val applovinSdkVersion: String
        get() = AppLovinSdk.VERSION
}
