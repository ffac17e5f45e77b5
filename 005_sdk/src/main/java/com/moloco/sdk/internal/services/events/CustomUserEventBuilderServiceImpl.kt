package com.moloco.sdk.internal.services.events

import com.moloco.sdk.UserIntent.UserAdInteractionExt
import com.moloco.sdk.internal.services.ScreenInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction

private const val TAG = "CustomUserEventBuilderServiceImpl"

const val QUERY_PARAMETER_NAME = "user_ad_interaction_ext"

/**
 * This when has no else branch, so a new ButtonType will not compile until it is mapped here.
 */
internal fun UserInteraction.Button.ButtonType.toProtoEnum(): UserAdInteractionExt.Button.Type {
    return when (this) {
        UserInteraction.Button.ButtonType.NONE -> UserAdInteractionExt.Button.Type.NONE
        UserInteraction.Button.ButtonType.CLOSE -> UserAdInteractionExt.Button.Type.CLOSE
        UserInteraction.Button.ButtonType.SKIP -> UserAdInteractionExt.Button.Type.SKIP
        // SKIP_DEC maps to the proto value spelled DEC_SKIP.
        UserInteraction.Button.ButtonType.SKIP_DEC -> UserAdInteractionExt.Button.Type.DEC_SKIP
        UserInteraction.Button.ButtonType.MUTE -> UserAdInteractionExt.Button.Type.MUTE
        UserInteraction.Button.ButtonType.UNMUTE -> UserAdInteractionExt.Button.Type.UNMUTE
        UserInteraction.Button.ButtonType.CTA -> UserAdInteractionExt.Button.Type.CTA
        UserInteraction.Button.ButtonType.REPLAY -> UserAdInteractionExt.Button.Type.REPLAY
    }
}

/**
 * The top-left corner is copied unchanged, in dp.
 */
internal fun UserInteraction.Position.toProtoPosition(): UserAdInteractionExt.Position {
    return UserAdInteractionExt.Position.newBuilder()
        .setX(topLeftXDp)
        .setY(topLeftYDp)
        .build()
}

internal fun UserInteraction.Size.toProtoSize(): UserAdInteractionExt.Size {
    return UserAdInteractionExt.Size.newBuilder()
        .setW(widthDp)
        .setH(heightDp)
        .build()
}

/**
 * Screen dimensions reuse the same Size message as views, also in dp.
 */
internal fun ScreenInfo.toProtoSize(): UserAdInteractionExt.Size {
    return UserAdInteractionExt.Size.newBuilder()
        .setW(screenWidthDp)
        .setH(screenHeightDp)
        .build()
}
