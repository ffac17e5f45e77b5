/*
 * Creates a privacy icon by handing every argument, in the same order, to VastPrivacyIconImpl and
 * returning it as the VastPrivacyIcon interface, so callers depend only on that interface.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope

/**
 * Nullable arguments are passed through unchanged; the implementation decides what null means for
 * each.
 */
internal fun VastPrivacyIcon(
    icon: VastResource?,
    widthPx: Int?,
    heightPx: Int?,
    clickLink: String?,
    scope: CoroutineScope,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    externalLinkHandler: ExternalLinkHandler,
    trackClick: (() -> Unit)?,
    trackDisplay: (() -> Unit)?
): VastPrivacyIcon = VastPrivacyIconImpl(
    icon,
    widthPx,
    heightPx,
    clickLink,
    scope,
    context,
    customUserEventBuilderService,
    externalLinkHandler,
    trackClick,
    trackDisplay
)
