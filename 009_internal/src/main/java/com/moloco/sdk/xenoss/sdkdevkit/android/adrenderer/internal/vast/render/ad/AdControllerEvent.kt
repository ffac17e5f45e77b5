/*
 * Enumerates what an ad controller emits: display starts, skip, replay, error, completion,
 * click-through and dismissal.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

internal enum class AdControllerEvent {
    LinearDisplayStarted,
    CompanionDisplayStarted,
    DECDisplayStarted,
    Skip,
    Replay,
    Error,
    Complete,
    ClickThrough,
    Dismiss,
}
