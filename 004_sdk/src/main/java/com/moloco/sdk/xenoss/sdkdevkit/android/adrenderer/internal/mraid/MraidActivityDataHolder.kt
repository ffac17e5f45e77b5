package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RenderError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.CountdownState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCloseCountdownButtonFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.inlineInstall.InlineInstallHelper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.inlineInstall.InlineInstallState
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.button.AdCloseIconType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.ref.WeakReference

/**
 * A utility object for temporarily holding MRAID (Mobile Rich Media Ad Interface) presenter instances
 * and related dependencies.
 *
 * This object is marked as `@VisibleForTesting` to indicate it's intended for use in testing environments.
 */
@VisibleForTesting
@Suppress("MagicNumber")

internal object MraidActivityDataHolder {
    /**
     * Held weakly so this process-wide object never keeps a presenter alive; the getter returns
     * null once it has been collected, so readers must handle null even after a set.
     */
    private var holderRef: WeakReference<MraidPresenter?> = WeakReference(null)

    /**
     * A holding reference to `MraidPresenter`.
     */
    var holder: MraidPresenter?
        get() = holderRef.get()
        set(value) {
            // Each set wraps the value in a new WeakReference, and setting null clears it.
            holderRef = WeakReference(value)
        }

    /**
     * Held weakly so a finished Activity is not retained by this singleton; it may read back as
     * null after garbage collection.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)

    /**
     * A holding reference to `Activity`.
     */
    var activity: Activity?
        get() = activityRef.get()
        set(value) {
            activityRef = WeakReference(value)
        }

    /**
     * Factory creating the View that hosts the given WebView.
     */
    var viewFactory: ((
        Context,
        WebView,
        Int,
        MutableStateFlow<Boolean>,
        (AdCloseIconType) -> Unit,
        () -> Unit,
        () -> Unit,
        AdRendererConfig,
        Dp,
        Boolean,
    ) -> View?)? = null

    /**
     * Composable factory providing the close button.
     */
    var closeButton: @Composable () -> @Composable BoxScope.(
            Boolean,
            Boolean,
            () -> Unit,
            (AdCloseIconType) -> Unit,
            Boolean,
            UInt,
            UInt,
            () -> Unit,
        ) -> Unit =
            { adCloseCountdownButton() }

    /**
     * View factory providing the close countdown button.
     */
    var adViewFactory: ((
        Context,
        Flow<CountdownState>,
        () -> Unit,
        (AdCloseIconType) -> Unit,
        () -> Unit,
    ) -> CloseCountdownButton?)? = adCloseCountdownButtonFactory()

    /**
     * A holding reference to `onDismiss` callback.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * A holding reference to `MraidListener`.
     */
    var listener: MraidListener? = null

    /**
     * A holding reference to `AdRendererConfig`.
     */
    var config: AdRendererConfig? = null

    /**
     * A holding reference to `onBackPressed` callback.
     */
    var onBackPressed: (() -> Unit)? = null
    /**
     * Defaults are no-ops, so these can be invoked without a null check before being set.
     */
    var primaryAction: () -> Unit = {}
    var secondaryAction: () -> Unit = {}
    /**
     * Unlike the weak fields above, these are strong references that live as long as the process
     * until reassigned, so callers should reset them when the ad ends.
     */
    var errorListener: ((RenderError) -> Unit)? = null

    var inlineInstallState: InlineInstallState? = null

    var inlineInstallHelper: InlineInstallHelper? = null

    var metricsRecorder: MetricsRecorder? = null
}
