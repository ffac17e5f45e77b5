package com.moloco.sdk.example

import androidx.core.os.bundleOf
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapters.moloco.MolocoMediationAdapter
import com.applovin.sdk.AppLovinSdk
import com.moloco.sdk.stubs.AdServerStandIn
import com.moloco.sdk.xenoss.sdkdevkit.android.core.SERVER_OVERRIDE_PROPERTY
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's side of a run: the ad-server stand-in (serving [markupDir]), the SDK pointed at it,
 * the app's process and device (startup providers, video decoders, a paused choreographer so that
 * video time follows the clock), the app's activity and the adapter that the host constructs.
 */
class HostSession(
    private val markupDir: File = File("example/markup"),
    markup: String = "",
    print: (String) -> Unit = {},
) : AutoCloseable {
    val standIn = AdServerStandIn(listOf(ExampleApp.app), markup, markupDir, print)
    val controller = run {
        // Set before anything below runs, so it is already in place when the app process and the
        // SDK start.
        System.setProperty(SERVER_OVERRIDE_PROPERTY, standIn.url)
        startAppProcess()
        FakeCodecs.install()
        ShadowChoreographer.setPaused(true)
        // setup brings HostActivity to the resumed state, so the activity is ready to hold views.
        Robolectric.buildActivity(HostActivity::class.java).setup()
    }
    val activity: HostActivity = controller.get()
    val adapter = MolocoMediationAdapter(AppLovinSdk.getInstance(activity))

    /**
     * The host initializes the adapter with [appKey] as its app_id (null: none); the status, or
     * null when no answer comes.
     */
    fun initialize(
        appKey: String? = ExampleApp.APP_KEY,
        onCompletion: (MaxAdapter.InitializationStatus, String?) -> Unit = { _, _ -> },
    ): MaxAdapter.InitializationStatus? {
        var status: MaxAdapter.InitializationStatus? = null
        // A null appKey sends empty server parameters, so no app_id is given at all.
        val serverParameters = if (appKey == null) bundleOf() else bundleOf("app_id" to appKey)
        adapter.initialize(HostParameters(serverParameters), activity) { s, message ->
            onCompletion(s, message)
            status = s
        }
        // Waits up to the default 10 s of real time. On a timeout, status is still null and is
        // returned as is.
        runMainLooperUntil { status != null }
        return status
    }

    /** The stand-in answers bids with the markup file [name]. */
    fun bidWith(name: String) {
        // Affects the bids answered from now on. The file is read once, here, so later edits to it
        // are not picked up.
        standIn.markup = File(markupDir, name).readText()
    }

    // Unlike ExampleHost, this always uses ExampleApp's key as the app_id.
    fun parameters(placementId: String, template: String = "", consent: Boolean? = null, doNotSell: Boolean? = null) =
        HostParameters(bundleOf("app_id" to ExampleApp.APP_KEY, "template" to template), placementId, consent, doNotSell)

    // Matches request paths by suffix; for example, "/complete" finds the completion trackers.
    fun requested(pathSuffix: String) = standIn.requests.filter { it.path.endsWith(pathSuffix) }

    override fun close() = standIn.close()

    companion object {
        /** A session whose adapter initialized with the example app. */
        fun initialized(): HostSession = HostSession().also {
            // check throws IllegalStateException when initialization fails or times out.
            check(it.initialize() == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) { "the adapter did not initialize" }
        }
    }
}
