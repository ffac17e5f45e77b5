/*
 * Wraps a suspending load lambda so that it runs at most once and with a timeout, and publishes
 * success through isLoaded.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * An ad's loading: [load] runs once, in [scope]; false, or a run longer than the timeout, is a
 * load error.
 */
internal class OnceAdLoad(private val scope: CoroutineScope, private val load: suspend () -> Boolean) : AdLoad {
    private var started = false
    override val isLoaded = MutableStateFlow(false)

    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        // Later calls return at once and never call their listener.
        if (started) return
        started = true
        scope.launch {
            // A timeout gives null and a failed load gives false; both take the error branch, and
            // isLoaded stays false.
            if (withTimeoutOrNull(timeout) { load() } == true) {
                isLoaded.value = true
                listener?.onLoad()
            } else {
                listener?.onLoadError()
            }
        }
    }
}
