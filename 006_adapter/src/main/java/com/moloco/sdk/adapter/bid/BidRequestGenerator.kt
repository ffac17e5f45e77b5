/*
 * Builds an OpenRTB-style bid request as a JSONObject for a single ad impression, taking data from
 * BidRequestParams and from injected app, device, screen, connection, ad-privacy and user-agent
 * providers. generateBidRequest first maps the ad format to an AdType, then fills the root in a
 * fixed order: id, app, device, imp, tmax, user, regs. The private extensions add banner, video
 * and native objects to the impression and turn enums and booleans into the integers the JSON
 * expects. Every provider has a default, so callers can pass their own. The file-level JSONArray
 * constants are single instances shared by every request built.
 */
package com.moloco.sdk.adapter.bid

import com.moloco.sdk.adapter.AdPrivacyService
import com.moloco.sdk.adapter.AdType
import com.moloco.sdk.adapter.AdvertisingId
import com.moloco.sdk.adapter.AppInfoService
import com.moloco.sdk.adapter.ConnectionInfo
import com.moloco.sdk.adapter.ConnectionStatusService
import com.moloco.sdk.adapter.ConnectionType
import com.moloco.sdk.adapter.DeviceInfo
import com.moloco.sdk.adapter.DeviceInfoService
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.common_adapter_internal.AdapterAccess
import com.moloco.sdk.common_adapter_internal.ScreenData
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.bidrequest.Geo
import com.moloco.sdk.xenoss.sdkdevkit.android.core.UserAgentService
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * This array and the four below are created once and then put by reference into each request, so
 * changing one would change every later request.
 */
private val SupportedOrtbAPIs = JSONArray()
    .apply {
        put(3)
        put(5)
        put(6)
        put(7)
    }

private val ExcludedOrtbBannerTypes = JSONArray()
    .apply {
        put(1)
        put(4)
    }

private val SupportedCompanionTypes = JSONArray()
    .apply {
        put(1)
        put(2)
    }

private val SupportedMimeTypes = JSONArray()
    .apply {
        put("video/mp4")
        put("video/3gpp")
        put("video/3gpp2")
        put("video/x-m4v")
        put("video/quicktime")
    }

private val SupportedOrtbProtocols = JSONArray()
    .apply {
        put(2)
        put(3)
        put(4)
        put(5)
        put(6)
        put(7)
    }

/**
 * Each location field is written only when it is non-null, so missing values leave their keys out
 * instead of writing nulls; "type" is always written as 2.
 */
fun Geo.toJson(): JSONObject {
    return JSONObject()
        .apply {
            region?.let { put("region", it) }
            country?.let { put("country", it) }
            city?.let { put("city", it) }
            zipCode?.let { put("zip", it) }
            latitude?.let { put("lat", it) }
            longitude?.let { put("lon", it) }
            put("type", 2)
        }
}

/**
 * Runs the whole body inside withContext on the dispatcher from
 * AdapterAccess.DispatcherProvider().main and returns the finished root object.
 */
suspend fun generateBidRequest(
    params: BidRequestParams,
    appInfoService: AppInfoService,
    deviceInfoService: DeviceInfoService,
    screenData: suspend () -> ScreenData =
        { AdapterAccess.screenData() },
    currentConnectionInfo: suspend () -> ConnectionInfo? =
        { ConnectionStatusService().currentConnectionInfo() },
    adPrivacyService: AdPrivacyService =
        AdvertisingId(),
    userAgentService: UserAgentService =
        AdapterAccess.UserAgentService(),
): JSONObject = withContext(AdapterAccess.DispatcherProvider().main) {
    //region Ad Type resolution
    val adType = when (params.adFormatType) {
        // Banner and MREC keep fixed dp sizes, 320x50 and 300x250; interstitial and rewarded take
        // their size from the screen later; all three native formats map to NativeBanner.
        AdFormatType.BANNER -> AdType.Banner(320, 50)
        AdFormatType.MREC -> AdType.Banner(300, 250)
        AdFormatType.INTERSTITIAL -> AdType.Interstitial
        AdFormatType.REWARDED -> AdType.Rewarded
        AdFormatType.NATIVE, AdFormatType.NATIVE_SMALL_IMAGE, AdFormatType.NATIVE_MEDIUM_IMAGE -> AdType.NativeBanner
    }
    //endregion

    //region Root
    val root = JSONObject().apply {
        // A fresh random UUID is made on each call, so no two requests built here share an id.
        put("id", UUID.randomUUID().toString()) // request ID
    }
    //endregion

    //region App
    val app = JSONObject().apply {
        val appInfo = appInfoService()
        put("bundle", appInfo.packageName)
        put("ver", appInfo.version)
        put("publisher", JSONObject().apply {
            put("id", params.publisherId)
            put("ext", JSONObject().apply { put("platform_id", params.platformId) })
        })
        // The mediation type decides the app "ext": LevelPlay gets the bid token, AdMob gets a
        // fixed installed_sdk entry with an adapter id and version numbers, and any other type
        // gets no app "ext" at all.
        if (params.mediationType == MediationType.LEVELPLAY_OFFICIAL) {
            put("ext", JSONObject().apply {
                put("token", params.bidToken)
            })
        } else if (params.mediationType == MediationType.ADMOB_OFFICIAL) {
            put("ext", JSONObject().apply {
                put("installed_sdk", JSONArray().apply {
                    put(JSONObject().apply {
                        put("id", "com.google.ads.mediation.moloco.AdmobAdapter")
                        put("sdk_version", JSONObject().apply {
                            put("major", 12)
                            put("minor", 4)
                            put("micro", 3)
                        })
                    })
                })
            })
        }
    }

    root.put("app", app)
    //endregion

    //region Device
    val deviceInfo = deviceInfoService()
    val adPrivacyData = adPrivacyService()
    // Both dnt and lmt come from the same limit-ad-tracking flag, so when it is true each becomes
    // 1, and when it is false each becomes 0.
    val isDnt = adPrivacyData.isLimitAdTrackingEnabled.toInt()
    val isLmt = isDnt
    val screenInfo = screenData()

    val device = JSONObject().apply {
        put("carrier", deviceInfo.mobileCarrier)
        // When no connection info is available, the null type falls through to the else branch of
        // toOrtbConnectionType and is written as 0.
        put("connectiontype", currentConnectionInfo()?.type.toOrtbConnectionType())
        put("devicetype", deviceInfo.toOrtbDeviceType())
        put("dnt", isDnt)
        put("lmt", isLmt)
        put("ifa", adPrivacyData.id)
        put("geo", params.geo.toJson().apply {
            put("ipservice", 1)
            // UTC offset in minutes
            put("utcoffset", TimeZone.getDefault().getOffset(Date().time) / 60000)
        })
        put("h", screenInfo.heightPx)
        put("w", screenInfo.widthPx)
        put("pxratio", screenInfo.pxRatio)
        put("ppi", screenInfo.dpi)
        put("make", deviceInfo.manufacturer)
        put("model", deviceInfo.model)
        put("hwv", deviceInfo.hwVersion)
        put("os", deviceInfo.os)
        put("osv", deviceInfo.osVersion)
        put("ua", userAgentService())
        put("language", deviceInfo.language)
        put("js", 1)
    }
    root.put("device", device)
    //endregion

    //region Impressions
    val imps = JSONArray()
    val imp = JSONObject().apply {
        put("id", "1")
        put("secure", 1) // 1 - secured resources (https), 0 - insecure resources (http)
        put("displaymanager", params.displayManagerName)
        put("displaymanagerver", params.displayManagerVersion)
        put("tagid", params.adUnitId)
        // A floor is sent only when one is given; it is narrowed to Float, and the currency is
        // always USD.
        params.bidFloor?.let {
            put("bidfloor", it.toFloat())
            put("bidfloorcur", "USD")
        }
        put("ext", JSONObject().apply {
            put("reward", if (adType is AdType.Rewarded) 1 else 0)
            put("adunitname", params.adUnitName)
            // For AdMob only, the ad unit id is sent again under a key/value mapping, and the bid
            // token goes out as buyer-generated data under the same fixed adapter id used in
            // app.ext.
            if (params.mediationType == MediationType.ADMOB_OFFICIAL) {
                put("ad_unit_mapping", JSONArray().apply {
                    put(JSONObject().apply {
                        put("keyvals", JSONArray().apply {
                            put(JSONObject().apply {
                                put("key", "adunitid")
                                put("value", params.adUnitId)
                            })
                        })
                    })
                })
                put("buyer_generated_request_data", JSONArray().apply {
                    put(JSONObject().apply {
                        put("source_app", JSONObject().apply {
                            put("id", "com.google.ads.mediation.moloco.AdmobAdapter")
                        })
                        put("data", params.bidToken)
                    })
                })
            }
        })
        // Every non-banner type is marked 1, native included, because only AdType.Banner gives 0.
        put("instl", if (adType is AdType.Banner) 0 else 1)
        // Native formats get no banner or video object; they rely only on the native object added
        // below.
        if (adType !is AdType.NativeBanner) {
            // For non-banner types, screen dp values are truncated by toInt, so a width of 411.4
            // dp is sent as 411.
            val adSizeDp = when (adType) {
                is AdType.Banner -> adType.wDp to adType.hDp
                else -> screenInfo.widthDp.toInt() to screenInfo.heightDp.toInt()
            }
            val pos = when (adType) {
                is AdType.Banner -> 0   // 0 - Unknown
                else -> 7    // 7 - Full-screen
            }
            val apis = SupportedOrtbAPIs

            putBannerObject(apis, adSizeDp, pos)
            // Interstitial and rewarded get a video object next to the banner, with the same size,
            // pos and API list, so either creative kind can fill the slot.
            if (adType !is AdType.Banner) {
                putVideoObject(apis, adSizeDp, pos)
            }
        }
        // A native request carries the assets and trackers its ad asks for.
        params.nativeAdOrtbRequestRequirements?.let { putNativeObject(it) }
        put("exp", 14400)
    }
    imps.put(imp)
    root.put("imp", imps)
    //endregion

    root.put("tmax", 1000)

    //region User
    val user = JSONObject().apply {
        // A missing user id is written as JSON null, so the "id" key is still present instead of
        // being dropped.
        put("id", params.userId ?: JSONObject.NULL)
        put("ext", JSONObject().apply {
            put("consent", params.privacySettings.TCFConsent ?: JSONObject.NULL)
        })
        // Only MAX mediation passes the bid token here, as a segment signal inside user.data.
        if (params.mediationType == MediationType.MAX_OFFICIAL) {
            put("data", JSONArray().apply {
                put(JSONObject().apply {
                    put("id", params.userId ?: JSONObject.NULL)
                    put("name", "Publisher Passed")
                    put("segment", JSONArray().apply {
                        put(JSONObject().apply {
                            put("signal", params.bidToken)
                        })
                    })
                })
            })
        }
    }
    root.put("user", user)
    //endregion

    //region Regulatory & Consent
    val regs = JSONObject().apply {
        // Each privacy flag goes through toOrtbRegsValue: unknown becomes JSON null, true becomes
        // 1 and false becomes 0.
        put("coppa", params.privacySettings.isAgeRestrictedUser.toOrtbRegsValue())
        put(
            "ext", JSONObject().apply {
                put("gdpr", params.privacySettings.isUserConsent.toOrtbRegsValue())
                put("ccpa", params.privacySettings.isDoNotSell.toOrtbRegsValue())
                put("us_privacy", params.privacySettings.usPrivacy)
            }
        )
    }
    root.put("regs", regs)
    //endregion
    root
}

/**
 * Writes the same size twice, once as the single entry in "format" and once as plain "w"/"h", and
 * reuses the shared API, btype and MIME arrays.
 */
private fun JSONObject.putBannerObject(apis: JSONArray, adSizeDp: Pair<Int, Int>, pos: Int) {
    put("banner", JSONObject().apply {
        put("id", "1")
        put("btype", ExcludedOrtbBannerTypes)
        put("api", apis)
        put("mimes", SupportedMimeTypes)
        put("format", JSONArray().apply {
            put(
                JSONObject().apply {
                    put("w", adSizeDp.first)
                    put("h", adSizeDp.second)
                }
            )
        })
        put("w", adSizeDp.first)
        put("h", adSizeDp.second)
        put("pos", pos)
    })
}

/**
 * OpenRTB Native 1.2: the native request (assets by id, event trackers) as a JSON string.
 */
private fun JSONObject.putNativeObject(requirements: NativeAdOrtbRequestRequirements.Requirements) {
    // Assets are written in the order the requirements map iterates its values, each with its own
    // id and required as 1 or 0, and one sub-object chosen by the asset's kind.
    val request = JSONObject().apply {
        put("ver", "1.2")
        put("assets", JSONArray().apply {
            requirements.assets.values.forEach { asset ->
                put(JSONObject().apply {
                    put("id", asset.id)
                    put("required", asset.required.toInt())
                    when (asset) {
                        is NativeAdOrtbRequestRequirements.Requirements.Asset.Title -> put("title", JSONObject().put("len", asset.length))
                        is NativeAdOrtbRequestRequirements.Requirements.Asset.Image -> put("img", JSONObject().apply { asset.type?.let { put("type", it) } })
                        is NativeAdOrtbRequestRequirements.Requirements.Asset.Video -> put("video", JSONObject().apply {
                            put("mimes", SupportedMimeTypes)
                            put("protocols", SupportedOrtbProtocols)
                        })
                        is NativeAdOrtbRequestRequirements.Requirements.Asset.Data -> put("data", JSONObject().apply {
                            put("type", asset.type)
                            asset.len?.let { put("len", it) }
                        })
                    }
                })
            }
        })
        // Each tracker's method types are copied into a new JSONArray, so the shared requirements
        // are not put into the request directly.
        put("eventtrackers", JSONArray().apply {
            requirements.eventTrackers.forEach { tracker ->
                put(JSONObject().apply {
                    put("event", tracker.eventType)
                    put("methods", JSONArray(tracker.methodTypes))
                })
            }
        })
    }
    // The native request is sent as a serialized string under "request", not as a nested object,
    // and its version is repeated outside it.
    put("native", JSONObject().apply {
        put("ver", "1.2")
        put("request", request.toString())
    })
}

/**
 * Uses the same size and pos as the banner object built next to it, along with fixed placement and
 * linearity values.
 */
private fun JSONObject.putVideoObject(apis: JSONArray, adSizeDp: Pair<Int, Int>, pos: Int) {
    put("video", JSONObject().apply {
        put("api", apis)
        put("companiontype", SupportedCompanionTypes)
        put("mimes", SupportedMimeTypes)
        put("protocols", SupportedOrtbProtocols)
        put("placement", 5)
        put("linearity", 1)
        put("w", adSizeDp.first)
        put("h", adSizeDp.second)
        put("pos", pos)
    })
}

/**
 * The receiver is nullable, so a null type, like any type not listed, returns 0.
 */
private fun ConnectionType?.toOrtbConnectionType(): Int {
    return when (this) {
        ConnectionType.Ethernet -> 1
        ConnectionType.WIFI -> 2
        ConnectionType.MobileUnknown -> 3
        ConnectionType.Mobile2g -> 4
        ConnectionType.Mobile3g -> 5
        ConnectionType.Mobile4g -> 6
        else -> 0
    }
}

private fun DeviceInfo.toOrtbDeviceType(): Int {
    // Tablets get 5 and every other device gets 1.
    return if (isTablet) 5 else 1
}

private fun Boolean.toInt() = if (this) 1 else 0

/**
 * Returns Any so the result can be either JSONObject.NULL or an Int, and put keeps the key in both
 * cases.
 */
private fun Boolean?.toOrtbRegsValue(): Any {
    return if (this == null) JSONObject.NULL else this.toInt()
}
