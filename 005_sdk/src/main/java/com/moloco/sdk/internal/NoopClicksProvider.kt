/*
 * Each call builds a new OverrideVastContainerOnClick from NoopLinearClickAction,
 * NoopCompanionClickAction and NoopDecClickAction, in that order.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick

internal object NoopClicksProvider : () -> OverrideVastContainerOnClick {
    override fun invoke(): OverrideVastContainerOnClick {
        return OverrideVastContainerOnClick(
            NoopLinearClickAction,
            NoopCompanionClickAction,
            NoopDecClickAction,
        )
    }
}
