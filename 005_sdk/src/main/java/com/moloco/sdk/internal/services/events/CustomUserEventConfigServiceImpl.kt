/*
 * Holds the custom user event settings in one UserEventConfig, which starts as
 * defaultUserEventConfig. configure swaps in a whole new config, and each getter reads one field
 * of the current config.
 */
package com.moloco.sdk.internal.services.events

import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService

internal class CustomUserEventConfigServiceImpl : CustomUserEventConfigService {
    private var config: UserEventConfig = defaultUserEventConfig

    override fun configure(
        eventCollectionEnabled: Boolean,
        userTrackingEnabled: Boolean,
        appForegroundUrl: String,
        appBackgroundUrl: String,
    ) {
        // Replaces every setting at once. eventCollectionEnabled is stored as
        // eventReportingEnabled, which isCustomUserEventReportingEnabled returns.
        config = UserEventConfig(
            eventReportingEnabled = eventCollectionEnabled,
            userTrackingEnabled = userTrackingEnabled,
            appForegroundUrl = appForegroundUrl,
            appBackgroundUrl = appBackgroundUrl,
        )
    }

    override fun isCustomUserEventReportingEnabled(): Boolean {
        return config.eventReportingEnabled
    }

    override fun isUserTrackingEnabled(): Boolean {
        return config.userTrackingEnabled
    }

    override fun applicationForegroundUrl(): String {
        return config.appForegroundUrl
    }

    override fun applicationBackgroundUrl(): String {
        return config.appBackgroundUrl
    }
}
