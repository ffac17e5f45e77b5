/*
 * Describes what the button shown after the countdown contains, as one of three variants: an icon,
 * plain text, or text with an icon. CountdownButtonView chooses the view and layout from the
 * variant. It fills a null size, corner radius, color or text size from resources.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

internal sealed class AfterCountdownButtonPart {
    internal class IconPart(
        @DrawableRes val iconResId: Int,
        val contentDescription: String?,
        val iconSizePx: Int? = null,
        @ColorInt val backgroundColor: Int? = null,
    ) : AfterCountdownButtonPart()

    internal class TextPart(
        val text: String
    ) : AfterCountdownButtonPart()

    /**
     * foregroundColor has no default, so it must always be passed. textFirst and useIcon default
     * to true.
     */
    internal class IconTextPart(
        val text: String,
        @DrawableRes val iconResId: Int,
        val contentDescription: String?,
        val iconSizePx: Int? = null,
        val cornerRadiusPx: Float? = null,
        @ColorInt val backgroundColor: Int? = null,
        val textFirst: Boolean = true,
        val useIcon: Boolean = true,
        @ColorInt val foregroundColor: Int,
        val textSizeSp: Float? = null,
    ) : AfterCountdownButtonPart()
}
