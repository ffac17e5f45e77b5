/*
 * Gives mediation adapters read access to SDK state through plain classes. sessionData copies
 * values from the stored init response and one of its ad units. screenData takes a snapshot of the
 * screen metrics. The remaining accessors hand out shared instances. Only the dispatcher and
 * sessionData work before an application context is stored; the others go through
 * getApplicationContext, which throws without one.
 */
package com.moloco.sdk.common_adapter_internal

import android.content.Context
import com.moloco.sdk.internal.DispatcherProvider
import com.moloco.sdk.internal.DispatcherProviderImpl
import com.moloco.sdk.internal.android_context.getApplicationContext
import com.moloco.sdk.internal.services.ScreenInfoServiceImpl
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.bidrequest.Geo
import com.moloco.sdk.publisher.bidrequest.toGeo
import com.moloco.sdk.xenoss.sdkdevkit.android.core.UserAgentService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.UserAgentServiceImpl

/**
 * What the init response says about the app and one of its ad units, for client-side bidding.
 */
class AdapterSessionData(
    val appId: String?,
    val bidRequestEndpoint: String?,
    val publisherId: String?,
    val platformId: String?,
    val adUnitName: String?,
    val bidFloor: Float?,
    val geo: Geo,
)

/**
 * Screen metrics for bid requests.
 */
class ScreenData(
    val heightPx: Int,
    val widthPx: Int,
    val pxRatio: Float,
    val dpi: Int,
    val widthDp: Float,
    val heightDp: Float,
)

/**
 * The SDK's state and services that mediation adapters use.
 */
object AdapterAccess {
    private val dispatcherProvider: DispatcherProvider = DispatcherProviderImpl()
    /**
     * Built on first use, so the application context must be stored by then. If that first build
     * throws, Kotlin's lazy runs the initializer again on the next call.
     */
    private val userAgentService by lazy { UserAgentServiceImpl(getApplicationContext()) }

    /**
     * Null while the SDK is not initialized.
     */
    fun sessionData(adUnitId: String): AdapterSessionData? {
        val response = Moloco.initResponse ?: return null
        // An unknown adUnitId still yields session data, with a null adUnitName and a null
        // bidFloor.
        val adUnit = response.adUnitsList.firstOrNull { it.id == adUnitId }
        // An empty appId or endpoint becomes null, so callers test only one case. bidFloor is
        // reported only when hasBidFloor is true, which keeps an unset floor apart from 0.
        return AdapterSessionData(
            appId = response.appId.ifEmpty { null },
            bidRequestEndpoint = response.bidRequestEndpoint.ifEmpty { null },
            publisherId = response.publisherId,
            platformId = response.platformId,
            adUnitName = adUnit?.name,
            bidFloor = adUnit?.takeIf { it.hasBidFloor() }?.bidFloor,
            geo = response.geo.toGeo(),
        )
    }

    fun ApplicationContext(): Context = getApplicationContext()

    fun DispatcherProvider(): DispatcherProvider = dispatcherProvider

    fun UserAgentService(): UserAgentService = userAgentService

    /**
     * A new ScreenInfoServiceImpl is built and invoked on every call, and its density is exposed
     * as pxRatio.
     */
    fun screenData(): ScreenData = ScreenInfoServiceImpl(getApplicationContext()).invoke().let {
        ScreenData(
            heightPx = it.screenHeightPx,
            widthPx = it.screenWidthPx,
            pxRatio = it.density,
            dpi = it.dpi,
            widthDp = it.screenWidthDp,
            heightDp = it.screenHeightDp,
        )
    }
}
