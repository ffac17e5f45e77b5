/*
 * Kinds of event a linear controller emits on its event flow.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

enum class LinearControllerEvent {
    DisplayStarted,
    Error,
    Complete,
    Skip,
    ClickThrough
}
