/*
 * Runs an ad countdown that ticks only while the screen is resumed and hands the remaining seconds
 * to a caller-supplied button composable. A saveable countdown state is created first;
 * LifecycleAwareCountdown then ticks it once per second between ON_RESUME and ON_PAUSE, and a
 * snapshotFlow watcher calls onCountdownFinished once it reports finished. Rendering is fully
 * delegated to basedOnAdCountdownButton.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.LifecycleAwareAdCountdownButton(
    initialSecondsLeft: Int,
    visible: Boolean,
    canClickAfterCountdown: Boolean,
    onCountdownFinished: () -> Unit,
    onClick: () -> Unit,
    onButtonRendered: (Button) -> Unit,
    basedOnAdCountdownButton: @Composable (modifier: BoxScope, secondsLeft: Int, canClickAfterCountdown: Boolean, visible: Boolean, onClick: () -> Unit, onButtonRendered: (Button) -> Unit) -> Unit,
) {
    val lifecycleAwareCountdownState = rememberLifecycleAwareCountdownState(initialSecondsLeft)
    LifecycleAwareCountdown(state = lifecycleAwareCountdownState)
    // The LaunchedEffect below is keyed only on the state, so it reads the latest callback through
    // this holder instead of restarting whenever the caller passes a new lambda.
    val currentOnCountdownFinished by rememberUpdatedState(onCountdownFinished)
    LaunchedEffect(lifecycleAwareCountdownState) {
        // snapshotFlow skips repeated equal values, so the callback runs when the check turns
        // true, including on the first emission if the state is already finished.
        snapshotFlow { lifecycleAwareCountdownState.isCountdownFinished() }
            .collect { isCountdownFinished ->
                if (isCountdownFinished) {
                    currentOnCountdownFinished()
                }
            }
    }
    basedOnAdCountdownButton(
        this,
        lifecycleAwareCountdownState.secondsLeft,
        canClickAfterCountdown,
        visible,
        onClick,
        onButtonRendered,
    )
}

@Composable
private fun LifecycleAwareCountdown(
    state: LifecycleAwareCountdownState,
) {
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on state and lifecycle, so a new lifecycle owner or new state removes the old observer
    // and job and registers fresh ones.
    DisposableEffect(state, lifecycle) {
        var countdownJob: Job? = null
        fun startCountdownJob() {
            // Lifecycle events can repeat ON_RESUME, and this guard stops a second job from
            // ticking in parallel.
            if (countdownJob?.isActive == true) {
                return
            }
            // Ticks once per second until the countdown is finished.
            countdownJob = coroutineScope.launch {
                // A tick counts only after a full one-second delay, so time before a pause is
                // lost. Example: resumed at 5, paused after 0.6 s, it stays 5 and waits a full
                // second after the next resume.
                var delayFinished = false
                while (true) {
                    if (delayFinished) {
                        state.decrementSecondsLeftIfNotZero()
                        delayFinished = false
                    }
                    if (state.isCountdownFinished()) {
                        break
                    }
                    delay(1000L)
                    delayFinished = true
                }
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    startCountdownJob()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    countdownJob?.cancel()
                }

                else -> {}
            }
        }
        // The observer receives events up to the current state, so an already-resumed lifecycle
        // starts the countdown right away.
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            countdownJob?.cancel()
        }
    }
}

@Composable
private fun rememberLifecycleAwareCountdownState(
    initialSecondsLeft: Int,
) = rememberSaveable(
    initialSecondsLeft,
    saver = LifecycleAwareCountdownState.saver,
) {
    LifecycleAwareCountdownState(initialSecondsLeft)
}
