/*
 * Shows a web view ad full screen with a close countdown button on top, and lets the ad close only
 * once its delay has passed. AdWebViewScreen keeps a MutableStateFlow of whether closing is
 * allowed. It passes that flow to a renderer factory, which builds a ComposeView hosting
 * AdWebViewRenderer. Inside that view, a Compose state drives the countdown button, and a
 * snapshotFlow copies each of its values into the shared flow. Back presses and close clicks both
 * check the flow before calling onClose.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.Theme
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
internal fun Activity.AdWebViewScreen(
    webView: WebView,
    closeDelaySeconds: Int,
    onButtonRendered: (button: CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    onClose: () -> Unit,
    AdWebViewRenderer: (
        Context,
        WebView,
        Int,
        MutableStateFlow<Boolean>,
        (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
        () -> Unit
    ) -> View =
        defaultAdWebViewRenderer(),
) {
    // Starts true only when there is no delay: 0 allows closing at once, while 5 keeps it false
    // until the countdown ends inside the view. Remembered per closeDelaySeconds.
    val canCloseStateFlow = remember(closeDelaySeconds) { MutableStateFlow(closeDelaySeconds == 0) }

    // Closes only once closing is allowed.
    fun fireOnClose() {
        if (canCloseStateFlow.value) {
            onClose()
        }
    }

    // The factory runs when the view is created. It hands the view the shared flow and
    // fireOnClose, so the button's click goes through the same check as the back press.
    AndroidView(
        factory = { context ->
            AdWebViewRenderer(
                context,
                webView,
                closeDelaySeconds,
                canCloseStateFlow,
                onButtonRendered,
            ) {
                fireOnClose()
            }
        },
    )

    // Disable the default back press behavior so we can treat it as a "CLOSE" button.
    BackHandler {
        fireOnClose()
    }

    HideSystemUI(this)
}

@Composable
internal fun AdWebViewRenderer(
    webView: WebView,
    closeDelaySeconds: Int,
    canClose: MutableState<Boolean>,
    onButtonRendered: (button: CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Black,
    adCloseCountdownButton: (@Composable (
        BoxScope, Int, Boolean, Boolean, () -> Unit, (CustomUserEventBuilderService.UserInteraction.Button) -> Unit
    ) -> Unit)? = defaultAdCloseCountdownButton(),
) {
    // Children stack in order, so the button is drawn over the full-size web view.
    Box(modifier = modifier.fillMaxSize().background(backgroundColor)) {
        AdWebView(webView, modifier = Modifier.fillMaxSize())
        // When the button slot is null, no button is drawn and nothing here sets canClose to true.
        // A nonzero delay then keeps closing blocked.
        adCloseCountdownButton?.let {
            // Track close timer status
            val onCloseTimeout = remember(canClose) { { canClose.value = true } }
            // Reading canClose.value here makes this recompose when the timeout flips it, so the
            // button becomes clickable after the countdown.
            LifecycleAwareAdCountdownButton(
                initialSecondsLeft = closeDelaySeconds,
                visible = true,
                canClickAfterCountdown = canClose.value,
                onCountdownFinished = onCloseTimeout,
                onClick = onClose,
                onButtonRendered = onButtonRendered,
                basedOnAdCountdownButton = it,
            )
        }
    }
}

fun defaultAdWebViewRenderer(
    backgroundColor: Color = Color.Black,
    adCloseCountdownButton: @Composable () -> (@Composable (
        BoxScope, Int, Boolean, Boolean, () -> Unit, (CustomUserEventBuilderService.UserInteraction.Button) -> Unit
    ) -> Unit)? = { defaultAdCloseCountdownButton() },
): (Context, WebView, Int, MutableStateFlow<Boolean>, (CustomUserEventBuilderService.UserInteraction.Button) -> Unit,
    () -> Unit) -> View = { context, webView, closeDelaySeconds, canClose, onButtonRendered, onClose ->
    ComposeView(context = context).apply {
        setContent {
            Theme {
                // Seeded from the flow's current value, so a zero delay starts as true. The
                // countdown button then writes to this state rather than to the flow.
                val canCloseMutableState = remember { mutableStateOf(canClose.value) }
                // Collect state and emit values into flow
                LaunchedEffect(Unit) {
                    // Emits the current value and then each change, copying it into the flow that
                    // fireOnClose reads. The copy runs one way only: later writes to the flow do
                    // not reach this state.
                    snapshotFlow { canCloseMutableState.value }
                        .collect { value ->
                            canClose.value = value
                        }
                }

                AdWebViewRenderer(
                    webView = webView,
                    closeDelaySeconds = closeDelaySeconds,
                    canClose = canCloseMutableState,
                    onButtonRendered = onButtonRendered,
                    onClose = onClose,
                    backgroundColor = backgroundColor,
                    adCloseCountdownButton = adCloseCountdownButton(),
                )
            }
        }
    }
}
