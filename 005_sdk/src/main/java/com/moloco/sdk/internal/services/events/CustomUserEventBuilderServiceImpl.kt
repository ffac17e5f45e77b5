/*
 * Turns a user interaction into a UserAdInteractionExt protobuf message and appends its encoded
 * form to a URL as a query parameter. The top-level extension functions map the interaction's
 * button types, positions and sizes, and the screen info, into their proto forms.
 * buildUserAdInteractionExt assembles the message from these parts.
 * userAdInteractionExtAsQueryParameter first checks the config service, then builds, encodes and
 * appends the message. Any exception along that path leaves the URL unchanged.
 */
package com.moloco.sdk.internal.services.events

import android.net.Uri
import com.moloco.sdk.UserIntent.UserAdInteractionExt
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.services.ScreenInfo
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.proto.ProtoEncoderService
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction

/**
 * Log tag for the error logged when building or appending the parameter fails.
 */
private const val TAG = "CustomUserEventBuilderServiceImpl"

const val QUERY_PARAMETER_NAME = "user_ad_interaction_ext"

/**
 * Maps each button type one to one; SKIP_DEC becomes DEC_SKIP. The when is an exhaustive
 * expression, so a new ButtonType constant will not compile until it is mapped here.
 */
internal fun UserInteraction.Button.ButtonType.toProtoEnum(): UserAdInteractionExt.Button.Type {
    return when (this) {
        UserInteraction.Button.ButtonType.NONE -> UserAdInteractionExt.Button.Type.NONE
        UserInteraction.Button.ButtonType.CLOSE -> UserAdInteractionExt.Button.Type.CLOSE
        UserInteraction.Button.ButtonType.SKIP -> UserAdInteractionExt.Button.Type.SKIP
        UserInteraction.Button.ButtonType.SKIP_DEC -> UserAdInteractionExt.Button.Type.DEC_SKIP
        UserInteraction.Button.ButtonType.MUTE -> UserAdInteractionExt.Button.Type.MUTE
        UserInteraction.Button.ButtonType.UNMUTE -> UserAdInteractionExt.Button.Type.UNMUTE
        UserInteraction.Button.ButtonType.CTA -> UserAdInteractionExt.Button.Type.CTA
        UserInteraction.Button.ButtonType.REPLAY -> UserAdInteractionExt.Button.Type.REPLAY
    }
}

/**
 * The top-left x and y, in dp, become the proto x and y.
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
 * Screen width and height, in dp, used as the message's screenSize.
 */
internal fun ScreenInfo.toProtoSize(): UserAdInteractionExt.Size {
    return UserAdInteractionExt.Size.newBuilder()
        .setW(screenWidthDp)
        .setH(screenHeightDp)
        .build()
}

/**
 * Builds the UserAdInteractionExt message of an interaction (with the screen size, and the user id
 * while user tracking is on) and adds it, encoded, to a URL as [QUERY_PARAMETER_NAME].
 */
internal class CustomUserEventBuilderServiceImpl(
    private val customUserEventConfigService: CustomUserEventConfigService,
    private val screenInfoService: ScreenInfoService,
    private val userTrackerService: UserTrackerService,
    private val protoEncoderService: ProtoEncoderService,
) : CustomUserEventBuilderService {

    override suspend fun userAdInteractionExtAsQueryParameter(
        timestamp: Long,
        userInteraction: UserInteraction,
        url: String,
    ): String {
        // With reporting disabled, the URL comes back as given, and the screen info, user tracker
        // and encoder are never called.
        if (!customUserEventConfigService.isCustomUserEventReportingEnabled()) return url
        // An exception from building, parsing or encoding is logged and the original url returned,
        // so a failed report does not lose the URL.
        return try {
            val ext = buildUserAdInteractionExt(timestamp, userInteraction)
            Uri.parse(url).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_NAME, protoEncoderService.encode(ext))
                .build()
                .toString()
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "userAdInteractionExtAsQueryParameter", e)
            url
        }
    }

    private suspend fun buildUserAdInteractionExt(timestamp: Long, userInteraction: UserInteraction): UserAdInteractionExt {
        // The timestamp and screen size are set for every event type, before the type-specific
        // fields.
        val builder = UserAdInteractionExt.newBuilder()
            .setTimestamp(timestamp)
            .setScreenSize(screenInfoService().toProtoSize())
        when (userInteraction) {
            is UserInteraction.Click -> {
                builder.eventType = UserAdInteractionExt.EventType.CLICK
                builder.clickPosition = userInteraction.position.toProtoPosition()
                // The view position and view size are optional and stay unset in the message when
                // null.
                userInteraction.viewPosition?.let { builder.viewPosition = it.toProtoPosition() }
                userInteraction.viewSize?.let { builder.viewSize = it.toProtoSize() }
                // Adds one Button per rendered button, in list order; an empty list adds none.
                userInteraction.renderedButtons.forEach { button ->
                    builder.addButtons(
                        UserAdInteractionExt.Button.newBuilder()
                            .setType(button.buttonType.toProtoEnum())
                            .setPosition(button.position.toProtoPosition())
                            .setSize(button.size.toProtoSize())
                    )
                }
            }
            // A background event carries only its type, plus the shared timestamp, screen size and
            // user id.
            UserInteraction.AppBackground -> builder.eventType = UserAdInteractionExt.EventType.APP_BACKGROUND
            is UserInteraction.AppForeground -> {
                builder.eventType = UserAdInteractionExt.EventType.APP_FOREGROUND
                // A foreground event also records the earlier background time, so the gap can be
                // computed from the two timestamps.
                builder.backgroundTimestamp = userInteraction.backgroundTimestamp
            }
        }
        // The user id is added only while tracking is enabled, and it applies to every event type.
        if (customUserEventConfigService.isUserTrackingEnabled()) {
            builder.userId = userTrackerService.userId()
        }
        return builder.build()
    }
}
