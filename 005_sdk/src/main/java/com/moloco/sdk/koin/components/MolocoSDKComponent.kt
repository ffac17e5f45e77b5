/*
 * Exposes SDK services from the SDK's own Koin container. Building the component initializes that
 * container and gives the same Koin instance to the Xenoss context, so both resolve from one
 * graph. Properties resolve lazily on first read. The static component must be assigned before it
 * is read, which isSDKComponentInitialized checks.
 */
package com.moloco.sdk.koin.components

import android.annotation.SuppressLint
import android.content.Context
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.koin.XenossKoinContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class MolocoSDKComponent(context: Context) : KoinComponent {
    init {
        // This must run before the next line, because getKoin reads MolocoSDKKoinContext.koin.
        MolocoSDKKoinContext.init(context)
        XenossKoinContext.init(koin = this.getKoin())
    }

    val appInfoService: AppInfoService by inject()
    val deviceInfoService: DeviceInfoService by inject()
    val audioService: AudioService by inject()
    val userTrackerService: UserTrackerService by inject()
    val initTrackingApi: InitTrackingApi by inject()
    val initService: InitService by inject()
    val userEventConfigService: CustomUserEventConfigService by inject()
    val customUserEventBuilderService: CustomUserEventBuilderService by inject()
    val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker by inject()

    fun adFactory(initResponse: SDKInitResponse): AdFactory {
        // initResponse reaches the AdFactory definition as a parameter. The lazy delegate resolves
        // when it is returned.
        val adFactory: AdFactory by inject { parametersOf(initResponse) }
        return adFactory
    }

    fun persistentHttpRequest(): PersistentHttpRequest {
        // Each call builds a new instance without going through Koin.
        return PersistentHttpRequest()
    }

    companion object {
        /**
         * Returns false until component is assigned. Reading component earlier throws.
         */
        fun isSDKComponentInitialized(): Boolean = ::component.isInitialized

        @SuppressLint("StaticFieldLeak")
        lateinit var component: MolocoSDKComponent
    }

    /**
     * Overriding this makes every inject here resolve from the SDK's container rather than the
     * global Koin.
     */
    override fun getKoin(): Koin = MolocoSDKKoinContext.koin
}
