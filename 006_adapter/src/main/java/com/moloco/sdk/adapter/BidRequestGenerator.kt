package com.moloco.sdk.adapter

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ConnectionStatusService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ConnectionType
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ScreenService
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assembles an OpenRTB bid request as a [JSONObject] from the given [BidRequestParams]
 * and the SDK's device/user services. Runs on [Dispatchers.Main].
 *
 * Every service parameter defaults to the corresponding production implementation;
 * only [params] has to be supplied.
 *
 * @param params Request parameters (publisher, placement, bid floor, privacy, etc.).
 * @param screenService Provider of screen metrics (dimensions, dpi — e.g. [ScreenService]).
 * @param appInfoService Provider of app metadata (package name, version — e.g. [AppInfoService]).
 * @param deviceInfoService Provider of device metadata (manufacturer, model, os — e.g. [DeviceInfoService]).
 * @param connectionStatusService Provider of current network connection info (e.g. [ConnectionStatusService]).
 * @param adPrivacyService Provider of advertising-ID info (e.g. [AdvertisingId]).
 * @param locationService Provider of geo coordinates, or null if unavailable (e.g. [LocationService]).
 * @param userAgentService Provider of the user-agent string (e.g. [UserAgentService]).
 */
internal suspend fun generateBidRequest(
    params: BidRequestParams,
    screenService: ScreenService = ScreenService(params.activity),
    appInfoService: AppInfoService = AppInfoService(),
    deviceInfoService: DeviceInfoService = DeviceInfoService(),
    connectionStatusService: ConnectionStatusService = ConnectionStatusService(),
    adPrivacyService: AdPrivacyService = AdvertisingId(),
    locationService: LocationService = LocationService(),
    userAgentService: UserAgentService = UserAgentService(),
): JSONObject = withContext(Dispatchers.Main) {
    val request = JSONObject()
    // A new UUID on every call, so each request has a distinct id.
    request.put("id", UUID.randomUUID().toString())
    request.put("app", JSONObject().apply {
        val appInfo = appInfoService()
        put("bundle", appInfo.packageName)
        put("ver", appInfo.version)
        put("publisher", JSONObject().apply {
            put("id", params.publisherId)
            put("ext", JSONObject().apply {
                put("platform_id", params.platformId)
            })
        })
    })

    val deviceInfo = deviceInfoService()
    val privacy = adPrivacyService()
    val dnt = if (privacy.isLimitAdTrackingEnabled) 1 else 0
    val screen = screenService()

    request.put("device", JSONObject().apply {
        put("carrier", deviceInfo.mobileCarrier)
        // A null connection info gives a null type, which falls into the else branch and is sent
        // as 0.
        put("connectiontype", connectionStatusService.currentConnectionInfo()?.type.toOrtbConnectionType())
        put("devicetype", deviceInfo.toOrtbDeviceType())
        put("dnt", dnt)
        // Both fields come from the same limit-ad-tracking flag, so they are always equal.
        put("lmt", dnt)
        put("ifa", privacy.id)
        put("geo", JSONObject().apply {
            params.region?.let {
                put("region", it)
            }
            params.country?.let {
                put("country", it)
                put("type", 2) // 2 == IP address.
            }
            // Runs after the country block so that, when a location is available, "type" 1
            // replaces the 2 set there; swapping the blocks would report GPS coordinates as
            // IP-derived.
            locationService()?.also {
                put("type", 1) // 1 == GPS/Location Services. Exact geo-coordinates.
                // Accuracy is truncated to a whole number, e.g. 12.9 becomes 12.
                put("accuracy", it.accuracy.toInt())
                put("lat", it.lat)
                put("lon", it.lon)
            }
        })
        put("h", screen.heightPx)
        put("w", screen.widthPx)
        put("pxratio", screen.pxRatio)
        put("ppi", screen.dpi)
        put("make", deviceInfo.manufacturer)
        put("model", deviceInfo.model)
        put("hwv", deviceInfo.hwVersion)
        put("os", deviceInfo.os)
        put("osv", deviceInfo.osVersion)
        put("ua", userAgentService())
        put("language", deviceInfo.language)
        put("js", 1) // 1 means javascript enabled
    })

    request.put("imp", JSONArray().apply {
        put(JSONObject().apply {
            // The request holds exactly one impression, always with id "1".
            put("id", "1")
            put("secure", 1) // 1 should be used for https only creatives
            put("displaymanager", params.displayManagerName)
            put("displaymanagerver", params.displayManagerVersion)
            put("tagid", params.adUnitId) // Ad Unit ID
            // With no floor, both the floor and its currency are left out.
            params.bidFloor?.let {
                put("bidfloor", it.toFloat())
                put("bidfloorcur", "USD")
            }
            put("ext", JSONObject().apply {
                // Only the Rewarded type sends 1; banners and other full-screen types send 0.
                put("reward", if (params.adType is AdType.Rewarded) 1 else 0)
                put("adunitname", params.adUnitName) // Ad Unit name
            })

            val isBanner = params.adType is AdType.Banner

            put("instl", if (isBanner) 0 else 1)

            // Banners use the ad's own dp size; every other type uses the full screen size in dp.
            // Banner and video share these values.
            val (w, h) = if (isBanner) {
                (params.adType as AdType.Banner).let { it.wDp to it.hDp }
            } else {
                screen.widthDp to screen.heightDp
            }

            val pos = if (isBanner) 0 else 7

            // The same module-level arrays are put into every request and into both banner and
            // video, so changing them inside a built request changes all later requests.
            val supportedOrtbAPIs = SupportedOrtbAPIs

            put("banner", JSONObject().apply {
                put("id", "1")

                put("btype", ExcludedOrtbBannerTypes)
                put("api", supportedOrtbAPIs)
                put("mimes", SupportedMimeTypes)
                put("format", JSONArray().apply {
                    put(JSONObject().apply {
                        put("w", w)
                        put("h", h)
                    })
                })
                put("w", w) // width
                put("h", h) // height
                put("pos", pos)
            })

            // Non-banner impressions carry both a banner and a video object, so either kind of
            // creative can fill them.
            if (!isBanner) {
                put("video", JSONObject().apply {
                    put("api", supportedOrtbAPIs)
                    put("companiontype", SupportedCompanionTypes)
                    put("mimes", SupportedMimeTypes)
                    put("protocols", SupportedOrtbProtocols)
                    put("placement", 5) // interstitial placement
                    put("linearity", 1) // Only linear ads are supported
                    put("w", w) // width
                    put("h", h) // height
                    put("pos", pos)
                })
            }

            // 4 * 60 * 60 = 14400 seconds.
            val ttlSec = 4 * 60 * 60 // 4 hours

            put("exp", ttlSec) // Number of seconds until the bid response may be used for the impression
        })
    })

    request.put("tmax", 1000) // Timeout in milliseconds for bid response

    request.put("user", JSONObject().apply {
        // JSONObject.NULL keeps "id" present with an explicit null; putting a Kotlin null would
        // remove the key.
        put("id", params.userId ?: JSONObject.NULL)
    })

    request.put("regs", JSONObject().apply {
        // An unknown (null) flag is sent as JSONObject.NULL, so the key still appears rather than
        // being dropped.
        put("coppa", params.privacySettings.isAgeRestrictedUser.toOrtbRegsValue())
        put("ext", JSONObject().apply {
            put("gdpr", params.privacySettings.isUserConsent.toOrtbRegsValue())
            put("ccpa", params.privacySettings.isDoNotSell.toOrtbRegsValue())
            put("us_privacy", params.privacySettings.usPrivacy)
        })
    })

    request
}

/** OpenRTB `api` values supported by the renderer. */
private val SupportedOrtbAPIs = JSONArray().apply {
    put(3); put(5); put(6); put(7)
}

/** OpenRTB `banner.btype` values that are excluded. */
private val ExcludedOrtbBannerTypes = JSONArray().apply {
    put(1); put(4)
}

/** Ordered list of companion ad types supported by the renderer. */
private val SupportedCompanionTypes = JSONArray().apply {
    put(1); put(2)
}

/** Ordered list of MIME types supported by the renderer. */
private val SupportedMimeTypes = JSONArray().apply {
    put("video/mp4"); put("video/3gpp"); put("video/3gpp2"); put("video/x-m4v"); put("video/quicktime")
}

/** Ordered list of ORTB video delivery protocols supported by the renderer. */
private val SupportedOrtbProtocols = JSONArray().apply {
    put(2); put(3); put(4); put(5); put(6); put(7)
}

/** Maps [ConnectionType] to the OpenRTB `device.connectiontype` enum. */
private fun ConnectionType?.toOrtbConnectionType(): Int {
    // The else branch also covers a null receiver.
    return when (this) {
        ConnectionType.Mobile2g -> 4
        ConnectionType.Mobile3g -> 5
        ConnectionType.Mobile4g -> 6
        ConnectionType.MobileUnknown -> 3
        ConnectionType.Ethernet -> 1
        ConnectionType.WIFI -> 2
        else -> 0
    }
}

/** Maps a boolean consent flag to the OpenRTB `regs` integer enum (1=true, 0=false, null=unknown). */
private fun Boolean?.toOrtbRegsValue() = when(this) {
    true -> 1
    false -> 0
    null -> JSONObject.NULL
}

/** Returns the OpenRTB device type enum: 5=tablet, 1=mobile/phone.  */
private fun DeviceInfo.toOrtbDeviceType(): Int {
    return if (isTablet) {
        5
    } else {
        1
    }
}
