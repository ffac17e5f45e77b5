/*
 * Stacks a circular countdown and a centered number in one frame, so the remaining count appears
 * inside the ring. Colors and stroke width are set once at construction. Each updateCountdown call
 * replaces the number and passes the total and current values to the circle, which also holds the
 * finish callback. The ring fills the whole frame, so this view's size comes from the layout
 * params its parent gives it.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.moloco.sdk.R

@SuppressLint("ViewConstructor")
public class DefaultCountdownTimerView(
    context: Context,
    @ColorInt inactiveBarColor: Int,
    @ColorInt activeBarColor: Int,
    strokeWidthPx: Float = context.resources.getDimension(
        R.dimen.moloco_rewarded_timer_stroke_width
    ),
    onTimerFinish: () -> Unit
) : FrameLayout(context) {

    private val circleView = CircularCountdownTimerView(
        context = context,
        inactiveBarColor = inactiveBarColor,
        activeBarColor = activeBarColor,
        strokeWidthPx = strokeWidthPx,
        onTimerFinish = onTimerFinish,
    ).also {
        // Here CONTAINER_TAG is on the circle itself, whereas the custom view puts it on the
        // padded frame around its circle.
        it.contentDescription = CONTAINER_TAG
        it.tag = CONTAINER_TAG
    }

    private val timerText = TextView(context).apply {
        setTextColor(activeBarColor)
        // A single line is enough because the text is only the count.
        maxLines = 1
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.moloco_rewarded_timer_text_size)
        )
        typeface = Typeface.create(FONT_FAMILY, Typeface.NORMAL)
        // letterSpacing is measured in ems, so the gap scales with the text size.
        letterSpacing = LETTER_SPACING
        gravity = Gravity.CENTER
        contentDescription = TEXT_TAG
        tag = TEXT_TAG
    }

    init {
        // The circle is added before the text, so the text is drawn on top of it.
        addView(circleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(
            timerText,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    public fun updateCountdown(totalCountDownTime: Int, currentCountDownTime: Int) {
        timerText.text = currentCountDownTime.toUInt().toString()
        circleView.updateCountdown(totalCountDownTime, currentCountDownTime)
    }

    public companion object {
        public const val CONTAINER_TAG: String = "timer_container"
        public const val TEXT_TAG: String = "countdown_timer_text"
        public const val FONT_FAMILY: String = "sans-serif-medium"
        public const val LETTER_SPACING: Float = 0.08928572F
    }
}
