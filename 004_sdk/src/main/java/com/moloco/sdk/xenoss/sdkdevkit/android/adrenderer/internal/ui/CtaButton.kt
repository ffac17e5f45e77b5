/*
 * A single-line, bold, centred text button with a pill-shaped background. The background is either
 * a solid fill alone or that fill inset over a horizontal gradient layer that shows as a border.
 * Text, size and colours come from constructor arguments, with resource fallbacks when they are
 * null. Because the corner radius depends on the measured height, onSizeChanged reshapes both
 * drawables after every layout. A tap calls onClick.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.moloco.sdk.R

@SuppressLint("ViewConstructor")
/**
 * A styled CTA button whose background and border corners are rounded to half its height.
 */
internal class CtaButton(
    context: Context,
    text: String?,
    fontSizeSp: Int?,
    gradientColors: List<String>?,
    hasBorder: Boolean,
    @ColorInt foregroundColor: Int,
    @ColorInt backgroundColor: Int,
    borderWidthPx: Int,
    onClick: () -> Unit,
) : TextView(context) {
    /**
     * Kept as a field so onSizeChanged can update its corner radius once the height is known.
     */
    private val fillDrawable: GradientDrawable
    /**
     * Null when hasBorder is false; the background is then the fill alone.
     */
    private val gradientDrawable: GradientDrawable?

    init {
        fillDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(backgroundColor)
            }

        gradientDrawable =
            if (hasBorder) {
                // Used for both gradient stops when gradientColors is null or empty, so the border
                // is a solid colour.
                val color = ContextCompat.getColor(context, R.color.moloco_dec_cta_background)
                // Only the first and last entries are used, so a one-entry list gives a solid
                // border. Color.parseColor throws IllegalArgumentException for a string it cannot
                // parse.
                GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT,
                    gradientColors?.takeIf { it.isNotEmpty() }?.let { colors ->
                        intArrayOf(Color.parseColor(colors.first()), Color.parseColor(colors.last()))
                    }
                        ?: intArrayOf(color, color),
                )
            } else {
                null
            }

        setText(text ?: "")
        setTextColor(foregroundColor)
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            fontSizeSp?.let {
                // The sp value is converted to pixels because the size is set in px; with a scaled
                // density of 2.0, 14 sp becomes 28 px.
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, it.toFloat(), resources.displayMetrics)
            } ?: resources.getDimension(R.dimen.moloco_dec_text_size),
        )
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        minimumWidth = resources.getDimensionPixelSize(R.dimen.moloco_dec_cta_min_width)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.moloco_dec_cta_min_height)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.moloco_dec_cta_horizontal_padding)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.moloco_dec_cta_vertical_padding)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        background = if (gradientDrawable != null) {
            // The gradient is drawn first and the fill is inset by borderWidthPx on every side.
            // The gradient therefore shows as a ring of that width; for example, a 2 px inset
            // leaves a 2 px border.
            LayerDrawable(arrayOf<Drawable>(gradientDrawable, InsetDrawable(fillDrawable, borderWidthPx)))
        } else {
            fillDrawable
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int,
    ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Half the height makes the ends semicircular: a 48 px tall button gets a 24 px radius.
        val radiusPx = height / 2.0f
        fillDrawable.cornerRadius = radiusPx
        gradientDrawable?.cornerRadius = radiusPx
    }
}
