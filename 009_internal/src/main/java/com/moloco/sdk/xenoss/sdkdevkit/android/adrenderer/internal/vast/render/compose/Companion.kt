/*
 * Draws a VAST companion ad from a CompanionViewModel and reports display and tap events back to
 * it. The view model's resource state picks what is drawn: an image resource, an HTML resource, or
 * nothing while it is null. Both drawn kinds record the last tap position, but only image taps go
 * on to a click handler. The preview wraps an empty Theme.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.tooling.preview.Preview
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.Theme
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils.toPosition
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.touch.detectTapUnconsumed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
@Suppress("UnusedPrivateMember")
internal fun Companion(
    viewModel: CompanionViewModel,
    overrideImageCompanionOnClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on Unit, the effect runs once each time Companion enters composition, so
    // recompositions never report display start again; withContext keeps onDisplayStarted on the
    // main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main) {
            viewModel.onDisplayStarted()
        }
    }
    // Reading the collected state recomposes Companion on each new emission, so the branch below
    // follows the current resource.
    val safeResource = viewModel.resource.collectAsState().value

    when (safeResource) {
        is PreparedVastResource.Image -> {
            CompanionVastResourceImage(
                imageResource = safeResource,
                modifier = modifier.pointerInput(Unit) {
                    // The tap position is stored before either click path runs, so it is already
                    // set when onClickThrough or the override is called.
                    detectTapUnconsumed { position ->
                        viewModel.onLastClickPosition(position.toPosition())
                        // A caller-supplied click handler replaces the default click-through.
                        if (overrideImageCompanionOnClick != null) {
                            overrideImageCompanionOnClick()
                        } else {
                            viewModel.onClickThrough(position = position.toPosition())
                        }
                    }
                },
            )
        }

        is PreparedVastResource.Html -> {
            VastResourceHtml(
                preparedHtmlResource = safeResource,
                modifier = modifier.pointerInput(Unit) {
                    // HTML taps only record the position here and trigger no click-through.
                    detectTapUnconsumed { position ->
                        viewModel.onLastClickPosition(position.toPosition())
                    }
                },
            )
        }

        // A null resource renders nothing.
        null -> {
        }
    }
}

@Composable
@Suppress("UnusedPrivateMember")
internal fun CompanionVastResourceImage(
    imageResource: PreparedVastResource.Image,
    modifier: Modifier = Modifier,
) {
    // The modifier carrying the tap handler sits on this Box, so taps anywhere in its bounds
    // count, and the image is centered inside it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        VastResourceImage(preparedImageResource = imageResource)
    }
}

@Preview
@Composable
@Suppress("UnusedPrivateMember")
private fun CompanionVastResourceImagePreview() {
    // The preview body is empty, so it shows only the theme with no companion content.
    Theme {
    }
}
