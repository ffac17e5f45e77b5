/*
 * Turns a parsed Ad into the ordered steps to play: a linear item first, then a companion item if
 * the ad has one, then a DEC item if it has one. listOfNotNull drops the missing optional parts,
 * so the list holds one to three items and always starts with the linear item. Each item wraps a
 * newly built controller, and all of them share the same activity, event builder service and link
 * handler.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionControllerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECControllerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearControllerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Each setting reaches only its matching controller. Mute, the go-next overrides and both
 * auto-store flags go to the linear controller. companionGoNextActionDelaySeconds goes to the
 * companion controller, and decGoNextActionDelaySeconds goes to the DEC controller.
 */
internal fun Ad.toPlaylist(
    externalLinkHandler: ExternalLinkHandler,
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    mute: Boolean,
    overrideLinearGoNextActionEnabled: Boolean?,
    overrideLinearGoNextActionEnabledDelaySeconds: Int,
    companionGoNextActionDelaySeconds: Int,
    decGoNextActionDelaySeconds: Int,
    autoStoreOnSkip: Boolean,
    autoStoreOnComplete: Boolean
): List<PlaylistItem> =
    listOfNotNull(
        PlaylistItem.Linear(
            LinearControllerImpl(
                model = linear,
                roundCornersInPixels = 0,
                mute = mute,
                overrideLinearGoNextActionEnabled = overrideLinearGoNextActionEnabled,
                overrideLinearGoNextActionEnabledDelaySeconds = overrideLinearGoNextActionEnabledDelaySeconds,
                autoStoreOnSkip = autoStoreOnSkip,
                autoStoreOnComplete = autoStoreOnComplete,
                activity = activity,
                customUserEventBuilderService = customUserEventBuilderService,
                externalLinkHandler = externalLinkHandler
            )
        ), companion?.let {
            // When companion is null, let is skipped and the null entry is filtered out by
            // listOfNotNull.
            PlaylistItem.Companion(
                CompanionControllerImpl(
                    model = it,
                    goNextActionDelaySeconds = companionGoNextActionDelaySeconds,
                    activity = activity,
                    customUserEventBuilderService = customUserEventBuilderService,
                    externalLinkHandler = externalLinkHandler
                )
            )
        }, dec?.let {
            // The DEC controller is given the linear part's icon, not an icon from the dec model.
            PlaylistItem.DEC(
                DECControllerImpl(
                    model = it,
                    icon = linear.icon,
                    goNextActionDelaySeconds = decGoNextActionDelaySeconds,
                    activity = activity,
                    customUserEventBuilderService = customUserEventBuilderService,
                    externalLinkHandler = externalLinkHandler
                )
            )
        })
