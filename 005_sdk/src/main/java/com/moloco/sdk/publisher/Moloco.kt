/*
 * Holds the SDK's process-wide state and turns one initialize call into a ready ad factory.
 * initialize stores the application context and remembers an Activity context. It then runs a
 * coroutine on the main thread that checks for an earlier success and a non-blank app key,
 * registers the activity tracker, builds or reuses the component and awaits performInit. On
 * success, onInitialized configures event collection, starts app lifecycle observation and builds
 * the ad factory before publishing initResponse. Every create method goes through createAd, which
 * needs both that factory and a live tracked activity, and then notifyCreated, which turns a null
 * ad into a configuration error.
 */
package com.moloco.sdk.publisher

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.content.Context
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.Constants
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.android_context.ApplicationContextHolder
import com.moloco.sdk.koin.components.MolocoSDKComponent
import com.moloco.sdk.publisher.init.MolocoInitParams
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The SDK's entry point: initialize once with the app key, then create ads for the ad units the
 * init response lists. Every callback runs on the main thread.
 */
public object Moloco {
    private const val TAG = "Moloco"
    /**
     * MainScope runs on the main dispatcher with a SupervisorJob. The init checks and the listener
     * calls therefore run on the main thread, and one failed launch does not cancel later ones.
     */
    private val scope = MainScope()

    /**
     * The app's current activity (the one initialized with, then the last one created or resumed):
     * ads are created in it.
     */
    private var activity: WeakReference<Activity> = WeakReference(null)

    /**
     * Registered on the Application during initialize. Only created and resumed events move the
     * tracked activity; the other callbacks stay no-ops from the adapter.
     */
    private val activityTracker = object : ActivityLifecycleCallbacksAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = track(activity)

        override fun onActivityResumed(activity: Activity) = track(activity)

        // The renderer's own (fullscreen ad) activities are not the app's.
        private fun track(activity: Activity) {
            // Activities whose class name starts with the renderer's package prefix are skipped,
            // so while such an ad is on screen the reference keeps the app activity under it. The
            // WeakReference lets destroyed activities be collected.
            if (!activity.javaClass.name.startsWith("com.moloco.sdk.xenoss")) this@Moloco.activity = WeakReference(activity)
        }
    }

    @Volatile
    internal var initResponse: SDKInitResponse? = null
        private set

    /**
     * Null until a successful init; createAd returns null while it is null.
     */
    private var adFactory: AdFactory? = null

    public val isInitialized: Boolean
        get() = initResponse != null

    @JvmStatic
    public fun initialize(initParams: MolocoInitParams, listener: ((MolocoInitStatus) -> Unit)? = null) {
        // Stored before the coroutine launches, so the context holder is filled even when init
        // later fails on a missing app key.
        ApplicationContextHolder.store(initParams.context)
        (initParams.context as? Activity)?.let { activity = WeakReference(it) }
        // initialize returns at once. The checks, the registration and the init request all run
        // later inside this coroutine.
        scope.launch {
            // A call after a success reports SUCCESS without sending another init request. A
            // failed init leaves initResponse null, so a later call tries again.
            if (isInitialized) {
                listener?.invoke(MolocoInitStatus(Initialization.SUCCESS, "Already initialized"))
                return@launch
            }
            val appKey = initParams.appKey
            // Null, empty and whitespace-only keys fail here, before any callbacks are registered
            // or the component is built.
            if (appKey.isNullOrBlank()) {
                listener?.invoke(MolocoInitStatus(Initialization.FAILURE, "Initialization failed: the app key is missing"))
                return@launch
            }
            (initParams.context.applicationContext as? Application)?.let {
                // Unregistering first keeps the tracker registered only once, even when initialize
                // runs again after a failure.
                it.unregisterActivityLifecycleCallbacks(activityTracker)
                it.registerActivityLifecycleCallbacks(activityTracker)
            }
            // The component is built only when none exists yet, so a retry reuses it together with
            // the context it was first built with.
            val component = component(initParams.context)
            // performInit reports failure as a Result rather than by throwing. Success carries the
            // init response; Failure carries a value whose description goes to the log and to the
            // listener.
            when (val result = component.initService.performInit(appKey, initParams.mediationInfo)) {
                is Result.Success -> {
                    // onInitialized runs before the listener, so a listener that creates ads right
                    // away already finds the factory set.
                    onInitialized(component, result.value)
                    listener?.invoke(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
                }
                is Result.Failure -> {
                    MolocoLogger.warn(TAG, result.value.description)
                    listener?.invoke(MolocoInitStatus(Initialization.FAILURE, result.value.description))
                }
            }
        }
    }

    private fun component(context: Context): MolocoSDKComponent {
        // The first context passed in wins; later calls return the existing component and ignore
        // their context.
        if (!MolocoSDKComponent.isSDKComponentInitialized()) {
            MolocoSDKComponent.component = MolocoSDKComponent(context)
        }
        return MolocoSDKComponent.component
    }

    private fun onInitialized(component: MolocoSDKComponent, response: SDKInitResponse) {
        val events = response.eventCollectionConfig
        component.userEventConfigService.configure(
            eventCollectionEnabled = events.eventCollectionEnabled,
            userTrackingEnabled = events.userTrackingEnabled,
            appForegroundUrl = events.appForegroundTrackingUrl,
            appBackgroundUrl = events.appBackgroundTrackingUrl,
        )
        component.appLifecycleTrackerService.startObserving()
        adFactory = component.adFactory(response)
        // Assigned last: isInitialized turns true only after the event config, lifecycle
        // observation and the ad factory are all in place.
        initResponse = response
    }

    /**
     * Runs [create] with the ad factory and the SDK's activity; null when the SDK is not
     * initialized or its activity is gone.
     */
    private fun <T> createAd(adUnitId: String, create: AdFactory.(Activity) -> T?): T? {
        val factory = adFactory
        // Reading the WeakReference into a local keeps the activity alive for the create call. The
        // read gives null once the tracked activity has been collected.
        val activity = activity.get()
        if (factory == null || activity == null) {
            // The same warning covers a missing factory and a missing activity. For example,
            // initializing with an Application context, with no activity created or resumed since,
            // leaves the activity null.
            MolocoLogger.warn(TAG, "Cannot create an ad for $adUnitId: the SDK is not initialized")
            return null
        }
        return factory.create(activity)
    }

    private fun <T> notifyCreated(adUnitId: String, ad: T?, callback: (T?, MolocoAdError?) -> Unit) {
        // A null ad, whether from createAd's guard or from the factory itself, is reported as
        // SDK_INVALID_CONFIGURATION for that ad unit. A non-null ad goes to the callback with a
        // null error.
        callback(ad, if (ad == null) MolocoAdError(Constants.MOLOCO, adUnitId, MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION) else null)
    }

    /**
     * Read from the shared component on each use, so it needs that component to exist. createAd
     * only runs its lambda after init has built the factory.
     */
    private val appLifecycleTrackerService get() = MolocoSDKComponent.component.appLifecycleTrackerService

    @JvmStatic
    public fun createBanner(adUnitId: String, callback: (Banner?, MolocoAdError?) -> Unit) {
        // The lambda runs with the AdFactory as its receiver, so createBanner inside it is the
        // factory's method, not this one.
        notifyCreated(adUnitId, createAd(adUnitId) { createBanner(it, appLifecycleTrackerService, adUnitId) }, callback)
    }

    @JvmStatic
    public fun createBannerTablet(adUnitId: String, callback: (Banner?, MolocoAdError?) -> Unit) {
        notifyCreated(adUnitId, createAd(adUnitId) { createBannerTablet(it, appLifecycleTrackerService, adUnitId) }, callback)
    }

    @JvmStatic
    public fun createInterstitial(adUnitId: String, callback: (InterstitialAd?, MolocoAdError?) -> Unit) {
        notifyCreated(adUnitId, createAd(adUnitId) { createInterstitial(it, appLifecycleTrackerService, adUnitId) }, callback)
    }

    @JvmStatic
    public fun createRewardedInterstitial(adUnitId: String, callback: (RewardedInterstitialAd?, MolocoAdError?) -> Unit) {
        notifyCreated(adUnitId, createAd(adUnitId) { createRewardedInterstitial(it, appLifecycleTrackerService, adUnitId) }, callback)
    }

    @JvmStatic
    public fun createNativeAd(adUnitId: String, callback: (NativeAdForMediation?, MolocoAdError?) -> Unit) {
        notifyCreated(
            adUnitId,
            createAd(adUnitId) {
                // Native ads also receive the component's audio service.
                createNativeAdForMediation(it, appLifecycleTrackerService, MolocoSDKComponent.component.audioService, adUnitId)
            },
            callback,
        )
    }

    @JvmStatic
    public fun createNativeBanner(adUnitId: String, callback: (NativeBanner?) -> Unit) {
        // Unlike the other creators, this one passes a null result to the callback with no error
        // value.
        callback(createAd(adUnitId) { createNativeBanner(it, appLifecycleTrackerService, adUnitId) })
    }

    /**
     * The bid token that official mediation sends with each bid request.
     */
    @JvmStatic
    public fun getBidToken(context: Context, callback: (String, MolocoAdError.ErrorType?) -> Unit) {
        throw NotImplementedError(
            "Moloco.getBidToken: official mode is never set, and the only bid token generator " +
                "(008 services/bidtoken) is in the newer generation left out of the build, on the missing ServiceLocator",
        )
    }
}

/**
 * Activity callbacks that do nothing unless overridden.
 */
private open class ActivityLifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {
    /**
     * The empty defaults let activityTracker override only the two events it uses.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
