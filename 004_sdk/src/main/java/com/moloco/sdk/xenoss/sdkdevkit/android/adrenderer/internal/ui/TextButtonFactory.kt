/*
 * Builds a clickable button with a text label and an optional tinted icon, in two parallel forms:
 * a Compose composable and a View-system LinearLayout. Both take the same choices (label before or
 * after the icon, whether to show the icon, tint, minimum height, optional text size) and put a
 * gap between label and icon only when the icon is shown. The View version gets its rounded
 * colored background from createRippleBackground, whose ripple is clipped by a mask with the same
 * corner radius. The preview composable renders one sample button inside AppTheme.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.AppTheme

/**
 * The Surface supplies the shape and color behind the row; textFirst picks label-then-icon or
 * icon-then-label, and useIcon false drops both the icon and its 4 dp spacer.
 */
@Composable
internal fun TextIconButton(
    text: String,
    painter: Painter = painterResource(R.drawable.double_arrow_24),
    contentDescription: String?,
    iconSize: DpSize,
    backgroundShape: Shape,
    backgroundColor: Color,
    size: DpSize,
    tint: Color,
    textFirst: Boolean = true,
    useIcon: Boolean = true,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: () -> Unit,
) {
    // The row's minimum height is the taller of the two heights, e.g. size 40 dp with a 24 dp icon
    // gives 40 dp.
    val height = maxOf(size.height, iconSize.height)

    Surface(
        shape = backgroundShape,
        color = backgroundColor,
    ) {
        val indication = rememberRipple(bounded = true)
        // Both are remembered so the same ripple and interaction source survive recomposition.
        val source = remember { MutableInteractionSource() }

        // Order matters: heightIn sets the outer minimum, then padding, so clickable and its
        // bounded ripple cover only the area inside the 10 dp by 6 dp padding.
        val modifier =
            Modifier
                .heightIn(min = height)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .clickable(
                    interactionSource = source,
                    indication = indication,
                    onClickLabel = contentDescription,
                    role = Role.Button,
                    onClick = onClick,
                )

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (textFirst) {
                // The -1 dp offset nudges the label up; the View version mirrors it with
                // translationY.
                Text(text = text, modifier = Modifier.offset(y = -1.dp), color = tint, fontSize = fontSize)
                if (useIcon) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(painter, contentDescription, modifier = Modifier.size(iconSize), tint = tint)
                }
            } else {
                if (useIcon) {
                    Icon(painter, contentDescription, modifier = Modifier.size(iconSize), tint = tint)
                    Spacer(modifier = Modifier.width(4.dp))
                }
                Text(text = text, modifier = Modifier.offset(y = -1.dp), color = tint, fontSize = fontSize)
            }
        }
    }
}

/**
 * Uses the defaults, so it shows "Next" followed by the double-arrow icon.
 */
@Composable
internal fun TextIconButtonPreview() {
    AppTheme {
        TextIconButton(
            text = "Next",
            contentDescription = "Next",
            iconSize = DpSize(24.dp, 24.dp),
            backgroundShape = RoundedCornerShape(4.dp),
            backgroundColor = Color.Black,
            size = DpSize(40.dp, 40.dp),
            tint = Color.White,
            onClick = {},
        )
    }
}

// View-system version
internal fun createTextIconButtonView(
    context: Context,
    text: String,
    @DrawableRes iconResId: Int,
    contentDescription: String?,
    iconSizePx: Int, // Icon size
    cornerRadiusPx: Float = context.resources.getDimension(R.dimen.moloco_text_icon_button_corner_radius),
    @ColorInt backgroundColor: Int,
    minHeightPx: Int =
            maxOf(
                context.resources.getDimensionPixelSize(R.dimen.moloco_text_icon_button_min_height),
                iconSizePx,
    ), // At least as tall as the icon
    @ColorInt tintColor: Int,
    textFirst: Boolean = true,
    useIcon: Boolean = true,
    textSizeSp: Float? = null,
    onClick: () -> Unit,
): LinearLayout {
    val r = context.resources
    // gapPx is a var because the icon-first branch zeroes it when there is no icon.
    var gapPx = r.getDimensionPixelSize(R.dimen.moloco_text_icon_button_gap)

    val textView =
        TextView(context).apply {
            this.text = text
            setTextColor(tintColor)
            maxLines = 1
            // With a null textSizeSp the TextView keeps its default size, like
            // TextUnit.Unspecified in the Compose version.
            textSizeSp?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
            // Preserve visual centering like Compose Text
            translationY = -1f * r.displayMetrics.density
        }

    // A null iconView is how the layout code below skips the icon and its margin.
    val iconView: ImageView? =
        if (useIcon) {
            ImageView(context).apply {
                setImageResource(iconResId)
                // The tint list makes the drawable take tintColor in every state.
                imageTintList = ColorStateList.valueOf(tintColor)
                this.contentDescription = contentDescription
            }
        } else {
            null
        }

    val row =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // By default this is the larger of the min-height dimension and iconSizePx, so the row
            // is at least as tall as the icon.
            minimumHeight = minHeightPx
            setPadding(
                r.getDimensionPixelSize(R.dimen.moloco_text_icon_button_horizontal_padding),
                r.getDimensionPixelSize(R.dimen.moloco_text_icon_button_vertical_padding),
                r.getDimensionPixelSize(R.dimen.moloco_text_icon_button_horizontal_padding),
                r.getDimensionPixelSize(R.dimen.moloco_text_icon_button_vertical_padding),
            )
            background = createRippleBackground(context, backgroundColor, cornerRadiusPx)
            isClickable = true
            isFocusable = true
            // The View argument is ignored; the caller's lambda takes no parameters.
            setOnClickListener { onClick() }

            // Content description and tag for the whole button
            this.contentDescription = contentDescription
            // The tag holds the same string as the content description, so the button can be
            // looked up by tag with it.
            tag = contentDescription
        }

    // The icon gets a fixed square of iconSizePx in both directions, whatever the drawable's own
    // size.
    val iconLp = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
    val textLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    // Label first: the gap is a start margin on the icon, added only if the icon exists, so a
    // label alone has no margin.
    if (textFirst) {
        row.addView(textView, textLp)
        iconView?.let {
            iconLp.marginStart = gapPx
            row.addView(it, iconLp)
        }
    } else {
        iconView?.let { row.addView(it, iconLp) }
        // Icon first: the gap becomes the label's start margin, so with no icon it is set to 0,
        // e.g. a gap of 8 px gives a margin of 0 instead of a label shifted 8 px.
        if (iconView == null) {
            gapPx = 0
        }
        textLp.marginStart = gapPx
        row.addView(textView, textLp)
    }

    return row
}

// Ripple background with a rounded rectangle mask
internal fun createRippleBackground(context: Context, @ColorInt backgroundColor: Int, cornerRadiusPx: Float): RippleDrawable {
    // The visible layer is a rounded rectangle filled with the button color.
    val shape =
        GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusPx
            setColor(backgroundColor)
        }
    // The opaque white mask with the same radius keeps the ripple inside the rounded corners; only
    // its shape matters, not its color.
    val mask =
        GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusPx
            setColor(android.graphics.Color.WHITE)
        }
    // The ripple color is a single-state list built from context.rippleColor().
    return RippleDrawable(ColorStateList.valueOf(context.rippleColor()), shape, mask)
}
