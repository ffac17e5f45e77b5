/*
 * Wraps Compose content in a FrameLayout so that callers expecting a View can show a Compose-built
 * native template. The content lambda receives a fill-max-size modifier and the Compose view fills
 * the frame, so the template takes all the space the frame is given.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility

/**
 * A native template (Compose) in a View that a plain Activity can show.
 */
@SuppressLint("ViewConstructor")
internal class NativeAdComposeViewWrapper(
    activity: Activity,
    content: @Composable (Modifier) -> Unit,
) : FrameLayout(activity) {
    /**
     * Runs once at construction; the wrapper offers no way to replace or dispose of the content
     * afterwards.
     */
    init {
        val composeView = ComposeView(activity).apply {
            applyVanillaActivityAndJetpackComposeCompatibility()
            setContent { content(Modifier.fillMaxSize()) }
        }
        addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
