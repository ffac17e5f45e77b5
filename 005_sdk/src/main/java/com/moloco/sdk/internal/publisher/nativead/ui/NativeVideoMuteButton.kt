package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * This factory function uses the defaultMuteButton but with different attributes:
 * bottom-start alignment, the moloco volume icons and a white tint.
 */
@Composable
fun nativeVideoMuteButton(): @Composable (BoxScope, Boolean, Boolean, (button: CustomUserEventBuilderService.UserInteraction.Button, buttonType: CustomUserEventBuilderService.UserInteraction.Button.ButtonType) -> Unit, (Boolean) -> Unit) -> Unit = defaultMuteButton(
    alignment = Alignment.BottomStart,
    color = Color.White,
    muteIcon = painterResource(id = R.drawable.moloco_twotone_volume_off_24),
    unmuteIcon = painterResource(id = R.drawable.moloco_twotone_volume_up_24),
)
