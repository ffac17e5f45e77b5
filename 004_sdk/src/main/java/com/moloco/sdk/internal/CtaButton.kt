/*
 * Builds a tappable call-to-action row with a rounded background in the given color, an optional
 * gap plus rounded square image loaded from a URI, and a single-line bold label in the content
 * color. Every dimension is read from resources once at construction and shared by init and
 * onMeasure. A click anywhere on the row goes through handleClick to the caller's clickAction.
 * onMeasure caps the width at maxWidth unless the parent sets an exact width.
 */
package com.moloco.sdk.internal

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ImageLoader

/**
 * CtaButton is a custom Button component designed to support an optional image and dynamic theming (content and background color).
 */
internal class CtaButton(
    context: Context,
    text: String,
    @ColorInt contentColor: Int,
    @ColorInt backgroundColor: Int,
    imageUri: String?,
    val clickAction: () -> Unit
) : LinearLayout(context) {
    // Dimensions
    val maxWidth = resources.getDimensionPixelSize(R.dimen.moloco_moloco_vast_cta_max_width)
    val imageSize = resources.getDimensionPixelSize(R.dimen.moloco_moloco_vast_cta_image_size)
    /**
     * Kept as a float because Outline.setRoundRect takes a float radius; both outline providers
     * use it, so the button and the image get the same corner rounding.
     */
    val cornerRadius = resources.getDimension(R.dimen.moloco_moloco_vast_cta_corner_radius)
    val imageTextGap = resources.getDimensionPixelSize(R.dimen.moloco_moloco_vast_cta_image_text_gap)
    val textHorizontalPadding = resources.getDimensionPixelSize(R.dimen.moloco_moloco_vast_cta_text_horizontal_padding)
    val textVerticalPadding = resources.getDimensionPixelSize(R.dimen.moloco_moloco_vast_cta_text_vertical_padding)

    init {
        this.orientation = HORIZONTAL
        this.gravity = Gravity.CENTER

        // --- Rounded, Tintable Background ---
        val drawable = ContextCompat.getDrawable(context, R.drawable.moloco_moloco_vast_cta_background)?.mutate()
        (drawable as? GradientDrawable)?.setColor(backgroundColor)
        // mutate() is called before setColor so the tint changes only this view's copy of the
        // drawable state, not other drawables loaded from the same resource. If the resource is
        // not a GradientDrawable, the color is not applied and the drawable is used as loaded.
        background = drawable

        // Clip to rounded corners
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: Outline) {
                // view.width and view.height are read each time the outline is requested, so the
                // rounded clip follows the current size after layout.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }

        // --- Layout transitions ---
        layoutTransition = LayoutTransition().apply {
            // CHANGING is off by default in LayoutTransition; turning it on also animates layout
            // changes of this row that are not caused by adding or removing children.
            enableTransitionType(LayoutTransition.CHANGING)
        }

        // --- Clickable & Accessibility ---
        isClickable = true
        isFocusable = true
        setOnClickListener {
            handleClick(it)
        }
        // The description is the same fixed string whatever label text is passed in.
        contentDescription = "CTA"

        // --- Optional Image ---
        if (imageUri != null) {
            // Add left padding space
            addView(Space(context).apply {
                // A height of 0 is enough here because, in this horizontal layout, the space only
                // adds width before the image.
                layoutParams = LayoutParams(imageTextGap, 0)
            })

            addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = LayoutParams(imageSize, imageSize)
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: android.view.View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                    }
                }
                // The image view's size and outline are already set when loading starts, and the
                // view is not yet attached to this row.
                ImageLoader.loadImage(this, imageUri)
            })
        }

        addView(TextView(context).apply {
            this.text = text
            maxLines = 1
            setTextColor(contentColor)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.moloco_moloco_vast_cta_text_size))
            // The vertical padding on the label sets the row's height whenever no image is present
            // or the image is shorter than the padded text.
            setPadding(textHorizontalPadding, textVerticalPadding, textHorizontalPadding, textVerticalPadding)
        })
    }

    private fun handleClick(view: View?) {
        clickAction()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var constrainedWidthMeasureSpec = widthMeasureSpec
        // A parent's EXACTLY width is kept as is. Otherwise the width is capped, for example
        // AT_MOST 1200 with maxWidth 800 becomes AT_MOST 800, and UNSPECIFIED becomes AT_MOST 800.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Constrain width if not exactly set
            val desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
            val constrainedWidth =
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth else minOf(desiredWidth, maxWidth)
            constrainedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(constrainedWidth, MeasureSpec.AT_MOST)
        }
        // With AT_MOST, children that need less room leave the row narrower than the cap, because
        // LinearLayout sizes to its content within the limit.
        super.onMeasure(constrainedWidthMeasureSpec, heightMeasureSpec)
    }
}
