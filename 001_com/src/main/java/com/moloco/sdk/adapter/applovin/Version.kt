/*
 * Exposes this adapter's fixed version and the AppLovin SDK's version.
 */
package com.moloco.sdk.adapter.applovin

import com.applovin.sdk.AppLovinSdk

object Version {
    const val applovinAdapterVersion: String = "3.3.0.0"

    /**
     * Read from the AppLovin SDK on each access, not stored.
     */
    val applovinSdkVersion: String
        get() = AppLovinSdk.VERSION
}
