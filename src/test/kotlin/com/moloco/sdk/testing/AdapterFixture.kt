package com.moloco.sdk.testing

import androidx.core.os.bundleOf
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapter
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.example.ExampleApp
import com.moloco.sdk.example.FakeCodecs
import com.moloco.sdk.example.HostActivity
import com.moloco.sdk.example.HostParameters
import com.moloco.sdk.example.runMainLooperUntil
import com.moloco.sdk.example.startAppProcess
import com.moloco.sdk.stubs.AdServerStandIn
import com.moloco.sdk.xenoss.sdkdevkit.android.core.SERVER_OVERRIDE_PROPERTY
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's side for the job tests, as the example sets it up: the stand-in (serving
 * example/markup/), the app process, the device's video decoders, the host activity and an
 * initialized adapter.
 */
class AdapterFixture : AutoCloseable {
    val standIn = AdServerStandIn(listOf(ExampleApp.app), mediaDir = File("example/markup"))
    val controller = run {
        System.setProperty(SERVER_OVERRIDE_PROPERTY, standIn.url)
        startAppProcess()
        FakeCodecs.install()
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(HostActivity::class.java).setup()
    }
    val activity: HostActivity = controller.get()
    val adapter = MolocoMediationAdapter(AppLovinSdk.getInstance(activity))

    init {
        var status: MaxAdapter.InitializationStatus? = null
        adapter.initialize(HostParameters(bundleOf("app_id" to ExampleApp.APP_KEY)), activity) { s, _ -> status = s }
        assertTrue(runMainLooperUntil { status == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS })
    }

    /** The stand-in answers bids with the markup file [name] of example/markup/. */
    fun bidWith(name: String) {
        standIn.markup = File("example/markup", name).readText()
    }

    fun parameters(placementId: String, template: String = "", consent: Boolean? = null, doNotSell: Boolean? = null) =
        HostParameters(bundleOf("app_id" to ExampleApp.APP_KEY, "template" to template), placementId, consent, doNotSell)

    fun requested(pathSuffix: String) = standIn.requests.filter { it.path.endsWith(pathSuffix) }

    override fun close() = standIn.close()
}
