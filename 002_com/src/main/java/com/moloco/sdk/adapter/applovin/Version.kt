/*
 * Supplies this adapter's fixed version and the running AppLovin SDK version.
 */
package com.moloco.sdk.adapter.applovin

import com.applovin.sdk.AppLovinSdk

object Version {
    const val applovinAdapterVersion = "1.4.1.0"
    val applovinSdkVersion: String
        get() = AppLovinSdk.VERSION
}
