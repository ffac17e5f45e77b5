/*
 * Declares the app, device, network, screen, time and ad-data services that the SDK queries. It
 * implements the screen and clock services directly and connects app lifecycle events to
 * analytics. The lifecycle tracker adds or removes one background-then-foreground listener on the
 * main thread. That listener stamps each stop with the clock service and records a background
 * event. On the next start it records a foreground event that carries the stored background time.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * appVersion is null when it is unknown; InitApiImpl then sends it as an empty string.
 */
internal class AppInfo(val appName: String, val bundle: String, val appVersion: String?)

internal interface AppInfoService {
    suspend operator fun invoke(): AppInfo
}

interface AudioService {
    /** True when the media stream is muted (or its state can't be read). */
    fun isMediaVolumeOnMute(): Boolean
}

internal class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hardware: String,
    val isTablet: Boolean,
    val osType: String,
    val osVersion: String,
    val osVersionCode: Int,
    val locale: String,
    val carrier: String,
    val density: Float,
)

internal interface DeviceInfoService {
    suspend operator fun invoke(): DeviceInfo
}

internal interface NetworkInfoService {
    suspend operator fun invoke(): NetworkInfo
}

internal interface AdDataService {
    fun advertisingData(): AdData
}

internal interface ScreenInfoService {
    operator fun invoke(): ScreenInfo
}

/**
 * Each call reads the display metrics again rather than caching them.
 */
internal class ScreenInfoServiceImpl(private val context: Context) : ScreenInfoService {
    override fun invoke(): ScreenInfo {
        val metrics = context.resources.displayMetrics
        // Dp sizes are pixels divided by density; for example, 1080 px at density 2.75 gives about
        // 392.7 dp.
        return ScreenInfo(
            metrics.widthPixels,
            metrics.widthPixels / metrics.density,
            metrics.heightPixels,
            metrics.heightPixels / metrics.density,
            metrics.density,
            metrics.densityDpi,
            metrics.xdpi,
            metrics.ydpi,
        )
    }
}

internal interface TimeProviderService {
    /** Now, in epoch milliseconds. */
    operator fun invoke(): Long
}

internal class TimeProviderServiceImpl : TimeProviderService {
    /**
     * Wall-clock time, so it can jump if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

/**
 * Watches the app going to the background and coming back, for analytics.
 */
interface AnalyticsApplicationLifecycleTracker {
    /** Starts watching; a second call changes nothing. */
    fun startObserving()

    /**
     * Removing a listener that was never added changes nothing.
     */
    fun stopObserving()
}

internal class AnalyticsApplicationLifecycleTrackerImpl(
    private val lifecycle: Lifecycle,
    private val listener: SingleObserverBackgroundThenForegroundAnalyticsListener,
) : AnalyticsApplicationLifecycleTracker {
    // Lifecycle observers are added and removed on the main thread.
    private val scope = MainScope()

    override fun startObserving() {
        // Main.immediate runs at once when already on the main thread and otherwise posts to it,
        // so the observer may not be added yet when this returns.
        scope.launch(Dispatchers.Main.immediate) { lifecycle.addObserver(listener) }
    }

    override fun stopObserving() {
        scope.launch(Dispatchers.Main.immediate) { lifecycle.removeObserver(listener) }
    }
}

/**
 * Records each time the app goes to the background, then the foreground that follows it, with the
 * time it went to the background.
 */
internal class SingleObserverBackgroundThenForegroundAnalyticsListener(
    private val analyticsService: AnalyticsService,
    private val timeProviderService: TimeProviderService,
) : DefaultLifecycleObserver {
    /**
     * Set on stop and cleared on the start that follows; a non-null value means a background is
     * waiting to be paired with a foreground.
     */
    private var backgroundTimestamp: Long? = null

    /**
     * Example: a stop at 1000 stores 1000 and records background 1000; a start at 5000 then
     * records foreground 5000 paired with 1000.
     */
    override fun onStop(owner: LifecycleOwner) {
        val now = timeProviderService()
        backgroundTimestamp = now
        analyticsService.recordApplicationBackground(now)
    }

    override fun onStart(owner: LifecycleOwner) {
        // The first start of the process has no background before it and is not recorded.
        val background = backgroundTimestamp ?: return
        // Cleared so that a repeated start without a new stop records nothing.
        backgroundTimestamp = null
        analyticsService.recordApplicationForeground(timeProviderService(), background)
    }
}
