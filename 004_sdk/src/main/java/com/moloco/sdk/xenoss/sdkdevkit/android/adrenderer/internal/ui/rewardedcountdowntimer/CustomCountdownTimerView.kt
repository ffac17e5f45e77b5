/*
 * Builds a horizontal row holding a text label followed by a padded circular countdown drawn by
 * CircularCountdownTimerView. Colors, the label template and the circle's pixel size are fixed at
 * construction. After that, each updateCountdown call rebuilds the label from the template and the
 * current value, then passes both values to the circle. The finish callback goes straight to the
 * circle, so this row keeps no timing state of its own.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.moloco.sdk.R
import com.moloco.sdk.internal.utils.formatTimerString

/**
 * The lint suppression is needed because this view has only this custom constructor, so it cannot
 * be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class CustomCountdownTimerView(
    context: Context,
    @ColorInt inactiveBarColor: Int,
    @ColorInt activeBarColor: Int,
    customTimerString: String,
    circleSizePx: Int,
    strokeWidthPx: Float = context.resources.getDimension(R.dimen.moloco_rewarded_timer_custom_stroke_width),
    onTimerFinish: () -> Unit,
) : LinearLayout(context) {

    private val customTimerText: String = customTimerString

    private val timerTextView = TextView(context).apply {
        setTextColor(activeBarColor)
        // Two lines let a long label wrap rather than being cut off after one.
        maxLines = 2
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.moloco_rewarded_timer_custom_text_size)
        )
        contentDescription = TEXT_TAG
        tag = TEXT_TAG
    }

    private val circleView = CircularCountdownTimerView(
        context = context,
        inactiveBarColor = inactiveBarColor,
        activeBarColor = activeBarColor,
        strokeWidthPx = strokeWidthPx,
        onTimerFinish = onTimerFinish,
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The text is added first, so in the horizontal row it sits to the left of, or before, the
        // circle.
        addView(timerTextView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val circleContainer = FrameLayout(context).apply {
            val circlePadding = resources.getDimensionPixelSize(R.dimen.moloco_rewarded_timer_custom_circle_padding)
            setPadding(circlePadding, circlePadding, circlePadding, circlePadding)
            contentDescription = CONTAINER_TAG
            tag = CONTAINER_TAG
            addView(
                circleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }

        // Only the circle's frame gets the fixed circleSizePx square, and its padding is taken
        // from inside that square. For example, 100 px with 8 px padding leaves an 84 px area for
        // the circle.
        addView(
            circleContainer,
            LayoutParams(circleSizePx, circleSizePx).apply {
                marginStart = resources.getDimensionPixelSize(R.dimen.moloco_rewarded_timer_custom_spacing)
            })
    }

    /**
     * The label uses only the current value, while the circle also needs the total, so both
     * arguments must be passed on each tick.
     */
    fun updateCountdown(totalCountDownTime: Int, currentCountDownTime: Int) {
        timerTextView.text = formatTimerString(customTimerText, currentCountDownTime)
        circleView.updateCountdown(totalCountDownTime, currentCountDownTime)
    }

    companion object {
        const val TEXT_TAG = "custom_countdown_timer_text"
        const val CONTAINER_TAG = "custom_timer_container"
    }
}
