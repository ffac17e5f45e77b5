/*
 * Stacks an optional countdown timer view and the after-countdown button in one FrameLayout and
 * switches between them. The button view and its layout params are built once during construction
 * from the AfterCountdownButtonPart variant, and both children start GONE. Callers then drive it
 * through setCountdownState. While not enabled, the button is hidden and the timer shows only if
 * enableCountDownTimer is true. Once enabled, the timer is hidden and the button is shown. The
 * first call snaps to its state without animation, and later calls fade the button.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.CountDownTimer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer.CountdownTimerFactory

@SuppressLint("ViewConstructor")
internal class CountdownButtonView(
    context: Context,
    afterCountdownButtonPart: AfterCountdownButtonPart,
    @ColorInt private val textColor: Int,
    private val buttonSizePx: Int,
    private val textSizeSp: Float?,
    countDownTimer: CountDownTimer?,
    onTimerFinish: () -> Unit,
    onClick: () -> Unit,
) : FrameLayout(context) {
    /**
     * Read once from resources and converted to Long for the fade duration.
     */
    private val crossfadeDurationMs =
        resources.getInteger(R.integer.moloco_countdown_button_crossfade_duration_ms).toLong()
    private val fadeInterpolator = DecelerateInterpolator()
    /**
     * Null when no CountDownTimer is given. Then the safe calls skip every timer step and
     * setCountdownState only toggles the button.
     */
    private val countDownTimerView = countDownTimer?.let {
        CountdownTimerFactory.createCountdownTimerView(context, it, onTimerFinish)
    }
    /**
     * Built while the properties initialize, so the init block below can already add its view.
     */
    private val buttonHolder = createButtonHolder(afterCountdownButtonPart, onClick)
    /**
     * Stays false until the first setCountdownState call, which uses it to decide whether to
     * animate.
     */
    private var initialized = false

    val buttonView: View
        get() = buttonHolder.view

    /**
     * The timer is added first, so the button, added second, draws above it in the frame.
     */
    init {
        countDownTimerView?.let {
            it.visibility = View.GONE
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        buttonHolder.view.visibility = View.GONE
        // Alpha 0 with GONE is the same hidden pair that animateButtonVisibility sets when
        // snapping to hidden.
        buttonHolder.view.alpha = 0f
        addView(buttonHolder.view, buttonHolder.layoutParams)
    }

    /**
     * Takes Int times, unlike the UInt fields of CountdownState. For example, enabled false with
     * enableCountDownTimer true and times 10 and 4 hides the button, shows the timer and passes 10
     * and 4 to its updateCountdown.
     */
    fun setCountdownState(
        enabled: Boolean,
        enableCountDownTimer: Boolean,
        totalCountDownTime: Int,
        currentCountDownTime: Int
    ) {
        // The very first state is applied without animation.
        val wasInitialized = initialized
        // Read before setting, so only the very first call sees false.
        initialized = true
        // Enabled wins over the timer flag. The timer is hidden whatever enableCountDownTimer
        // says, and the early return skips any timer update.
        if (enabled) {
            countDownTimerView?.visibility = View.GONE
            animateButtonVisibility(visible = true, animate = wasInitialized)
            return
        }

        animateButtonVisibility(visible = false, animate = wasInitialized)
        countDownTimerView?.let {
            it.visibility = if (enableCountDownTimer) View.VISIBLE else View.GONE
            // Values are pushed only while the timer is shown, so a hidden timer keeps its last
            // values.
            if (enableCountDownTimer) {
                it.updateCountdown(totalCountDownTime, currentCountDownTime)
            }
        }
    }

    private fun animateButtonVisibility(visible: Boolean, animate: Boolean) {
        // Cancelling any running fade first stops it from later overwriting the alpha and
        // visibility set here.
        if (!animate) {
            buttonView.animate().cancel()
            buttonView.alpha = if (visible) 1f else 0f
            buttonView.visibility = if (visible) View.VISIBLE else View.GONE
            return
        }

        buttonView.animateVisibility(
            visible = visible,
            durationMs = crossfadeDurationMs,
            interpolator = fadeInterpolator
        )
    }

    /**
     * Maps each variant to a view plus layout params, all pinned to the top end corner. IconPart
     * gets a fixed square of buttonSizePx, and the other two wrap their content.
     */
    private fun createButtonHolder(
        afterCountdownButtonPart: AfterCountdownButtonPart,
        onClick: () -> Unit
    ): ButtonHolder {
        val buttonGravity = Gravity.TOP or Gravity.END
        val defaultButtonSize = resources.getDimensionPixelSize(R.dimen.moloco_default_button_size)
        return when (afterCountdownButtonPart) {
            is AfterCountdownButtonPart.IconPart -> {
                // A null iconSizePx falls back to the default button size dimension, not to
                // buttonSizePx.
                val iconSizePx = afterCountdownButtonPart.iconSizePx ?: defaultButtonSize
                val buttonView = context.createIconButtonView(
                    iconResId = afterCountdownButtonPart.iconResId,
                    tintColor = textColor,
                    buttonSize = buttonSizePx,
                    compSize = iconSizePx,
                    contentDescription = afterCountdownButtonPart.contentDescription,
                    backgroundColor = afterCountdownButtonPart.backgroundColor,
                    onClickListener = onClick
                ).apply {
                    // The tag mirrors the content description, which may be null.
                    tag = afterCountdownButtonPart.contentDescription
                }
                ButtonHolder(
                    view = buttonView,
                    layoutParams = LayoutParams(
                        buttonSizePx,
                        buttonSizePx,
                        buttonGravity
                    )
                )
            }

            is AfterCountdownButtonPart.TextPart -> {
                ButtonHolder(
                    view = createTextButton(afterCountdownButtonPart, onClick),
                    layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        buttonGravity
                    )
                )
            }

            is AfterCountdownButtonPart.IconTextPart -> {
                // Each null styling field falls back separately. Icon size uses the default button
                // size, corner radius and background use their dimen and color, and text size uses
                // the view's own textSizeSp, which may itself stay null.
                val iconSizePx = afterCountdownButtonPart.iconSizePx ?: defaultButtonSize
                val cornerRadiusPx = afterCountdownButtonPart.cornerRadiusPx
                    ?: resources.getDimension(R.dimen.moloco_text_icon_button_corner_radius)
                val backgroundColor = afterCountdownButtonPart.backgroundColor
                    ?: ContextCompat.getColor(context, R.color.moloco_button_background)
                val textSizeSp = afterCountdownButtonPart.textSizeSp
                    ?: this@CountdownButtonView.textSizeSp
                val buttonView = createTextIconButtonView(
                    context = context,
                    text = afterCountdownButtonPart.text,
                    iconResId = afterCountdownButtonPart.iconResId,
                    contentDescription = afterCountdownButtonPart.contentDescription,
                    iconSizePx = iconSizePx,
                    cornerRadiusPx = cornerRadiusPx,
                    backgroundColor = backgroundColor,
                    textFirst = afterCountdownButtonPart.textFirst,
                    useIcon = afterCountdownButtonPart.useIcon,
                    foregroundColor = afterCountdownButtonPart.foregroundColor,
                    textSizeSp = textSizeSp,
                    onClickListener = onClick
                )
                ButtonHolder(
                    view = buttonView,
                    layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        buttonGravity
                    )
                )
            }
        }
    }

    private fun createTextButton(
        afterCountdownButtonPart: AfterCountdownButtonPart.TextPart,
        onClick: () -> Unit
    ): TextView {
        // Only the TextPart variant reaches this builder. It uses the view's textColor, since
        // TextPart carries nothing but its text.
        return TextView(context).apply {
            text = afterCountdownButtonPart.text
            setTextColor(textColor)
            maxLines = 1
            gravity = Gravity.CENTER
            // Minimum width and height keep short labels at a usable tap size, while the padding
            // applies only horizontally.
            minWidth = resources.getDimensionPixelSize(R.dimen.moloco_countdown_text_button_min_width)
            minHeight = resources.getDimensionPixelSize(R.dimen.moloco_countdown_text_button_min_height)
            val horizontalPadding = resources.getDimensionPixelSize(
                R.dimen.moloco_countdown_text_button_horizontal_padding
            )
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            // Size is set in pixels. A given textSizeSp is converted with the display metrics, so
            // 14sp at a scaled density of 2 gives 28px. When it is null, the dimen is used, since
            // getDimension already returns pixels.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textSizeSp?.let {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        it,
                        resources.displayMetrics
                    )
                } ?: resources.getDimension(R.dimen.moloco_countdown_text_button_text_size)
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * Pairs the view with the params createButtonHolder chose, so init adds it with them.
     */
    private class ButtonHolder(
        val view: View,
        val layoutParams: LayoutParams
    )
}
