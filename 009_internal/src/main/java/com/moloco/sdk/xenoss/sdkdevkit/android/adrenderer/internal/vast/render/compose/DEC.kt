/*
 * Draws the default end card from its view model and reports display once when it enters
 * composition. The privacy icon is layered on top only when the icon state is set and an icon
 * renderer is given.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.utils.ScreenUtils.toPosition
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECViewModel
import androidx.compose.ui.geometry.Offset

/**
 * The default end card part, with the ad's privacy icon over it.
 */
@Composable
internal fun DEC(
    viewModel: DECViewModel,
    overrideDECOnClick: (() -> Unit)?,
    VastIcon: (@Composable BoxScope.(resource: PreparedVastResource, onDisplayed: () -> Unit, onClick: () -> Unit) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Keyed on the view model, so it runs once per view model and not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.onDisplayStarted() }
    val privacyIcon by viewModel.vastPrivacyIcon.collectAsState()
    Box(modifier) {
        // An override replaces click-through handling entirely; otherwise the click is reported at
        // Offset.Zero, since the card gives no tap position.
        com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.DEC(
            appIconUri = viewModel.dec.appIconUri,
            appName = viewModel.dec.appName,
            cta = viewModel.dec.cta,
            onClick = overrideDECOnClick ?: { viewModel.onClickThrough(Offset.Zero.toPosition()) },
        )
        // Drawn after the card inside the Box, so it sits above it; nothing is drawn while the
        // icon state is null.
        privacyIcon?.let { icon ->
            VastIcon?.invoke(this, icon, viewModel::onVastPrivacyIconDisplayed, viewModel::onVastPrivacyIconClick)
        }
    }
}
