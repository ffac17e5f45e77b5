/*
 * Draws a round countdown indicator as a classic View, layered as a filled disk, a full inactive
 * ring and an active arc whose length follows progressRatio. The owner calls updateCountdown on
 * each tick with the total and remaining time. It gets a target ratio from
 * CountdownTimerFactory.calculateProgress, eases toward it with a ValueAnimator and fires
 * onTimerFinish when the remaining time reaches zero. bounds and clipPath stay empty until
 * onSizeChanged runs, so drawing depends on layout first. The animation stops on lifecycle
 * ON_STOP, on cancelAnimation and on detach.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.moloco.sdk.R

/**
 * Circular countdown that fills counter-clockwise from the top. Progress eases between ticks, and
 * onTimerFinish runs once each time the countdown reaches zero.
 */
@SuppressLint("ViewConstructor")
internal class CircularCountdownTimerView(
    context: Context,
    @ColorInt inactiveBarColor: Int,
    @ColorInt activeBarColor: Int,
    strokeWidthPx: Float,
    private val onTimerFinish: () -> Unit
) :
    View(context) {
    /**
     * Fills the disk behind both rings. Its color comes from an SDK color resource, not from the
     * constructor.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.moloco_rewarded_timer_background)
    }

    /**
     * Uses the same stroke width and caps as activeBarPaint, so the active arc lies exactly over
     * the track wherever it is drawn.
     */
    private val inactiveBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = inactiveBarColor
    }

    private val activeBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = activeBarColor
    }

    /**
     * Covers the whole view. The disk, the clip oval and both rings share it, so each ring's
     * stroke is centred on the view's edge.
     */
    private val bounds = RectF()
    private val clipPath = Path()
    /**
     * Read by onDraw and written either directly or by the animator's update listener. Cancelling
     * an animator leaves the last animated value here, and the next animation starts from it.
     */
    var progressRatio = 0f
        private set
    /**
     * The remaining time of the previous tick. It is null until the first updateCountdown call.
     */
    private var lastCountDownTime: Int? = null
    private var finishNotified = false
    /**
     * Holds at most one animator at a time. The reference survives cancel() until the next update
     * replaces it or detach clears it.
     */
    private var progressAnimator: ValueAnimator? = null

    /**
     * Reacts only to ON_STOP. Nothing restarts the animation on ON_START, so the arc stays where
     * it stopped until the next updateCountdown.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> cancelAnimation()
            else -> {}
        }
    }

    private var lifecycle: Lifecycle? = null

    /**
     * Registration on each attach is paired with removal on detach, so the observer never outlives
     * the view's time in the window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no lifecycle owner in the view tree this stays null, and ON_STOP will not cancel
        // the animation.
        lifecycle = ViewTreeLifecycleOwner.get(this)?.lifecycle
        lifecycle?.addObserver(lifecycleObserver)
    }

    /**
     * The observer is removed and the animator cancelled so no invalidate() runs after detach.
     */
    override fun onDetachedFromWindow() {
        lifecycle?.removeObserver(lifecycleObserver)
        lifecycle = null
        cancelAnimation()
        // The update listener captures this view, so dropping the reference lets the cancelled
        // animator be collected with nothing pointing back to the view.
        progressAnimator = null
        super.onDetachedFromWindow()
    }

    /**
     * Both times must be in the same unit, because their difference is used directly as the
     * animation length in seconds.
     */
    fun updateCountdown(totalCountDownTime: Int, currentCountDownTime: Int) {
        // On the first call there is no earlier time, so progress jumps to the target without
        // animating.
        val previousTime = lastCountDownTime ?: currentCountDownTime
        val targetProgress =
            CountdownTimerFactory.calculateProgress(currentCountDownTime, totalCountDownTime)

        // Cancelling first keeps two animators from writing progressRatio at once.
        progressAnimator?.cancel()
        // Only a falling countdown animates, over the seconds that passed. For example, 10 then 8
        // animates for 2000 ms from the current ratio to the target. Equal or rising values snap
        // straight to the target.
        if (currentCountDownTime < previousTime) {
            val durationSeconds = (previousTime - currentCountDownTime).coerceAtLeast(0)
            // Starting from the current progressRatio rather than the previous target keeps the
            // arc continuous when a tick arrives mid-animation.
            progressAnimator = ValueAnimator.ofFloat(progressRatio, targetProgress).apply {
                duration = durationSeconds * 1000L
                // Linear timing makes the arc move at a constant rate between ticks.
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    progressRatio = animator.animatedValue as Float
                    // Schedules onDraw, which reads the value just written to progressRatio.
                    invalidate()
                }
                start()
            }
        } else {
            progressRatio = targetProgress
            invalidate()
        }

        // Saved after the animate-or-snap choice, so the next call compares against this tick's
        // value.
        lastCountDownTime = currentCountDownTime
        // finishNotified stops repeated zero updates from calling back again. Any non-zero value
        // re-arms it.
        if (currentCountDownTime == 0) {
            if (!finishNotified) {
                finishNotified = true
                onTimerFinish.invoke()
            }
        } else {
            finishNotified = false
        }
    }

    /**
     * Stops the running animator and leaves progressRatio at its last animated value. The animator
     * reference is kept.
     */
    fun cancelAnimation() {
        progressAnimator?.cancel()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())

        // Rebuilt on every size change so the clip oval matches the current bounds.
        clipPath.reset()
        clipPath.addOval(bounds, Path.Direction.CW)
    }

    /**
     * The drawing order sets the layering: the disk first, then the inactive ring, then the active
     * arc on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The clip trims the half of each stroke that falls outside the oval.
        canvas.clipPath(clipPath)
        canvas.drawOval(bounds, backgroundPaint)
        // A full ring draws the inactive track under the active arc.
        canvas.drawArc(bounds, 360f, 360f, false, inactiveBarPaint)
        // A negative ratio draws no active arc.
        val clampedProgressRatio = progressRatio.coerceAtLeast(0f)
        // At a ratio of zero, only the disk and the inactive ring are drawn.
        if (clampedProgressRatio > 0f) {
            // Active arc starts at the top and sweeps counter-clockwise.
            canvas.drawArc(
                bounds,
                270f,
                -360f * clampedProgressRatio,
                false,
                activeBarPaint
            )
        }
    }
}
