/*
 * Hosts a VAST video in a FrameLayout through a Compose view, with all of the renderer's overlay
 * buttons removed, so a native ad can embed only the video. Every click path the renderer exposes
 * goes to the single onClick callback. The Compose view is built and attached in the constructor
 * and lives until destroyUnderlyingVideoComposeView disposes of it.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer

/**
 * The video of a native ad for mediation: the VAST renderer without its skip, close, replay and
 * CTA buttons; any tap on it calls [onClick].
 */
@SuppressLint("ViewConstructor")
internal class VideoContainer(
    context: Context,
    videoController: AdController,
    onClick: () -> Unit,
) : FrameLayout(context) {
    /**
     * Nullable so that destroy can drop it; it is non-null from construction until then.
     */
    private var composeView: ComposeView? = ComposeView(context).apply {
        applyVanillaActivityAndJetpackComposeCompatibility()
        // Null button slots remove those controls, and the same onClick fills all three override
        // slots, so every tap is reported the same way.
        setContent {
            VastRenderer(
                videoController,
                backgroundColor = Color.Black,
                ReplayButton = null,
                AdCloseCountdownButton = null,
                AdSkipCountdownButton = null,
                CTAButton = null,
                overrideVastContainerOnClick = OverrideVastContainerOnClick(onClick, onClick, onClick),
            )
        }
    }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    /**
     * Disposes of the composition before detaching the view; a second call does nothing because
     * composeView is null by then.
     */
    fun destroyUnderlyingVideoComposeView() {
        composeView?.let {
            it.disposeComposition()
            removeView(it)
        }
        composeView = null
    }
}
