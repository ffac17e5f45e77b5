/*
 * Drives a close or skip button from a countdown made by startCountdownTimer, in two forms. The
 * Compose wrapper collects the timer as lifecycle-aware state and hands the total and current
 * seconds to a caller-supplied composable. The builder merges the same timer with a click-enabled
 * StateFlow into a stream of CountdownState for a CloseCountdownButton factory. Both pass the
 * initial seconds, a coroutine scope and the optional countdownActiveFlow to the timer, and call
 * the finish callback when the seconds value is zero.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.startCountdownTimer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.StableValue
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.interaction.button.AdCloseIconType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Passes the initial seconds as the total and the live seconds as the current time to
 * basedOnAdCountdownButton, and forwards canClickAfterCountdown unchanged as canClick.
 */
@Composable
internal fun BoxScope.LifecycleAwareAdCountdownButton(
    initialSecondsLeft: StableValue<UInt>,
    visible: Boolean,
    canClickAfterCountdown: Boolean,
    onCountdownFinished: () -> Unit,
    onClick: () -> Unit,
    onButtonRendered: (AdCloseIconType) -> Unit,
    basedOnAdCountdownButton: @Composable (
        boxScope: BoxScope,
        canClick: Boolean,
        visible: Boolean,
        onClick: () -> Unit,
        onButtonRendered: (AdCloseIconType) -> Unit,
        enableCountDownTimer: Boolean,
        totalCountDownTime: UInt,
        currentCountDownTime: UInt,
        onCountDownFinished: () -> Unit
    ) -> Unit,
    enableCountDownTimer: Boolean,
    countdownActiveFlow: Flow<Boolean>? = null
) {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on initialSecondsLeft and countdownActiveFlow, so recomposition reuses the running
    // timer and only a change to either key starts a new one; the timer lives in the composition's
    // scope and is cancelled when the composable leaves.
    val secondsLeft = remember(initialSecondsLeft, countdownActiveFlow) {
        startCountdownTimer(initialSecondsLeft.value.toInt(), coroutineScope, countdownActiveFlow)
    }.collectAsStateWithLifecycle()
    // Lets the effect below, which is launched once, call the newest callback without being
    // restarted.
    val currentOnCountdownFinished = rememberUpdatedState(onCountdownFinished)

    // Notifies the latest callback each time the countdown reaches zero.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only changed values, so a zero that stays zero across recompositions
        // triggers the callback once.
        snapshotFlow { secondsLeft.value }
            .filter { it == 0u }
            .collect { currentOnCountdownFinished.value() }
    }

    basedOnAdCountdownButton(
        this,
        canClickAfterCountdown,
        visible,
        onClick,
        onButtonRendered,
        enableCountDownTimer,
        initialSecondsLeft.value,
        secondsLeft.value.toUInt(),
        currentOnCountdownFinished.value
    )
}

internal fun buildCountdownButton(
    context: Context,
    initialSecondsLeft: Int,
    visible: Boolean = true,
    canClick: StateFlow<Boolean>,
    onCountdownFinished: () -> Unit,
    onClick: () -> Unit,
    onButtonRendered: (AdCloseIconType) -> Unit,
    builder: (
        context: Context,
        executorStateFlow: Flow<CountdownState>,
        onClick: () -> Unit,
        onButtonRendered: (AdCloseIconType) -> Unit,
        onCountDownFinished: () -> Unit
    ) -> CloseCountdownButton,
    enableCountDownTimer: Boolean,
    countdownActiveFlow: Flow<Boolean>? = null
): CloseCountdownButton {
    // channelFlow is cold, so every collector starts its own timer, and that timer is cancelled
    // when the collection stops.
    val executorStateFlow = channelFlow {
        val secondsLeft = startCountdownTimer(initialSecondsLeft, this, countdownActiveFlow)

        // Runs in its own coroutine because the combine collection below suspends for the flow's
        // whole lifetime.
        launch {
            secondsLeft.filter { it == 0u }.collect { onCountdownFinished() }
        }

        // Emits once both flows have a value, then on every change of either; for example, with
        // initialSecondsLeft 5, toggling canClick at 3 seconds left re-emits total 5 and current
        // 3.
        secondsLeft.combine(canClick) { secondsLeft, canClick ->
            CountdownState(
                enabled = canClick,
                visible = visible,
                enableCountDownTimer = enableCountDownTimer,
                totalCountDownTime = initialSecondsLeft.toUInt(),
                currentCountDownTime = secondsLeft
            )
        }.collect { counterState ->
            send(counterState)
        }
    }

    // The builder receives the flow before anything collects it, so counting begins only when it
    // is collected.
    return builder(
        context,
        executorStateFlow,
        onClick,
        onButtonRendered,
        onCountdownFinished,
    )
}
