/*
 * Draws prepared VAST resources: an image through Coil's AsyncImage, or an HTML resource through
 * its web view. defaultVastIcon builds the privacy icon renderer that fits the VastIcon slot of
 * the video and end card parts. That renderer reports display once per resource through a
 * LaunchedEffect keyed on it. It turns the icon's pixel size into dp with the current density,
 * falling back to 24 dp for a size of zero or less; for example, 48 px at density 2 gives 24 dp.
 * The countdown button alias fixes the shape of the skip and close button slots.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdWebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEFAULT_AD_BUTTON_PADDING
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import androidx.compose.foundation.clickable

/**
 * A prepared image resource, fitted in the given space.
 */
@Composable
internal fun VastResourceImage(
    preparedImageResource: PreparedVastResource.Image,
    modifier: Modifier = Modifier,
) {
    // A null content description marks the image as decorative for accessibility services.
    AsyncImage(
        model = preparedImageResource.imageUri,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = modifier,
    )
}

/**
 * A prepared HTML resource: its web view.
 */
@Composable
internal fun VastResourceHtml(
    preparedHtmlResource: PreparedVastResource.Html,
    modifier: Modifier = Modifier,
) {
    // In the icon renderer, the modifier order keeps the icon clear of a display cutout and
    // padded, and makes only the sized icon clickable, not its padding.
    AdWebView(preparedHtmlResource.webView, modifier)
}

/**
 * The privacy icon: its resource at its own size (in dp of its pixels), reported displayed once,
 * clickable.
 */
@Composable
fun defaultVastIcon(
    alignment: Alignment = Alignment.TopStart,
    padding: PaddingValues = PaddingValues(DEFAULT_AD_BUTTON_PADDING),
): @Composable BoxScope.(resource: PreparedVastResource, onDisplayed: () -> Unit, onClick: () -> Unit) -> Unit =
    { resource, onDisplayed, onClick ->
        LaunchedEffect(resource) { onDisplayed() }
        val (widthPx, heightPx) = when (resource) {
            is PreparedVastResource.Image -> resource.widthPx to resource.heightPx
            is PreparedVastResource.Html -> resource.widthPx to resource.heightPx
        }
        val density = LocalDensity.current
        val iconModifier = Modifier
            .align(alignment)
            .displayCutoutPadding()
            .padding(padding)
            .size(
                with(density) { widthPx.takeIf { it > 0 }?.toDp() ?: 24.dp },
                with(density) { heightPx.takeIf { it > 0 }?.toDp() ?: 24.dp },
            )
            .clickable(onClick = onClick)
        when (resource) {
            is PreparedVastResource.Image -> VastResourceImage(resource, iconModifier)
            is PreparedVastResource.Html -> VastResourceHtml(resource, iconModifier)
        }
    }

/**
 * A skip or close countdown button: (seconds left, can be clicked, visible, on click, on rendered).
 */
internal typealias AdCountdownButton =
    @Composable BoxScope.(Int, Boolean, Boolean, () -> Unit, (com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button) -> Unit) -> Unit
