/*
 * Snapshot of countdown button state: enabled, visible, timer flag, and unsigned total and current
 * times.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

internal data class CountdownState(
    val enabled: Boolean,
    val visible: Boolean,
    val enableCountDownTimer: Boolean,
    val totalCountDownTime: UInt,
    val currentCountDownTime: UInt
)
