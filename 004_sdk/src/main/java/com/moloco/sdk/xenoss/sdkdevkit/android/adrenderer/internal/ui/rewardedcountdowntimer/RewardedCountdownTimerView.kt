/*
 * Chooses and positions one of two countdown timer views, or none, from an ad's CountDownTimer
 * settings. The choice is made once in init: the default ring with a number wins whenever
 * showDefaultTimer is set, and otherwise a non-empty custom string selects the labelled variant.
 * Callers then drive whichever child exists through updateCountdown.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.graphics.toArgb
import com.moloco.sdk.internal.ortb.model.CountDownTimer
import com.moloco.sdk.internal.toGravity

@SuppressLint("ViewConstructor")
internal class RewardedCountdownTimerView(
    context: Context,
    countDownTimer: CountDownTimer,
    onTimerFinish: () -> Unit,
) : FrameLayout(context) {
    /**
     * Both are vals assigned in every init branch, and at most one of them is non-null.
     */
    val circleTimerView: DefaultCountdownTimerView?
    val customTimerView: CustomCountdownTimerView?

    init {
        // The size is given in dp and converted to whole pixels, so 36 at density 2.625 gives
        // 94.5, which is truncated to 94 px.
        val size: Int = (countDownTimer.size * resources.displayMetrics.density).toInt()
        val timerGravity: Int = toGravity(
            horizontal = countDownTimer.horizontalAlignment,
            vertical = countDownTimer.verticalAlignment
        )

        val inactiveBarColor: Int = countDownTimer.inactiveBarColor.toArgb()
        val activeBarColor: Int = countDownTimer.activeBarColor.toArgb()

        val customTimerString = countDownTimer.customTimerString
        // The default timer is chosen even when a custom string is also present.
        if (countDownTimer.showDefaultTimer) {
            circleTimerView = DefaultCountdownTimerView(
                context = context,
                inactiveBarColor = inactiveBarColor,
                activeBarColor = activeBarColor,
                onTimerFinish = onTimerFinish
            ).also {
                it.contentDescription = TAG
                it.tag = TAG
            }
            customTimerView = null
            // The default view gets a fixed size by size box, so its ring fills exactly that
            // square.
            addView(
                circleTimerView,
                LayoutParams(
                    size,
                    size,
                    timerGravity,
                )
            )
        } else if (!customTimerString.isNullOrEmpty()) {
            customTimerView = CustomCountdownTimerView(
                context,
                inactiveBarColor, activeBarColor,
                customTimerString,
                size,
                onTimerFinish = onTimerFinish,
            ).also {
                it.contentDescription = CUSTOM_TAG
                it.tag = CUSTOM_TAG
            }
            circleTimerView = null
            // The custom view wraps its content, because size fixes only its circle and the label
            // widens the row.
            addView(
                customTimerView,
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    timerGravity,
                )
            )
        } else {
            // No timer is shown here, the frame stays empty, and updateCountdown does nothing.
            circleTimerView = null
            customTimerView = null
        }
    }

    fun updateCountdown(totalCountDownTime: Int, currentCountDownTime: Int) {
        // The null-checked calls reach only the child that was built in init.
        circleTimerView?.updateCountdown(totalCountDownTime, currentCountDownTime)
        customTimerView?.updateCountdown(totalCountDownTime, currentCountDownTime)
    }

    companion object {
        const val TAG = "rewarded_countdown_timer"
        const val CUSTOM_TAG = "rewarded_countdown_timer_custom"
    }
}
