/*
 * Steps a simulated clock in 10 ms slices across the main looper and every other Robolectric
 * looper. After each step it handles the activity starts that the app requested. AdActivity
 * intents become a real activity held in [activity], and ACTION_VIEW intents are recorded in
 * [openedLinks]. When that activity finishes, step destroys it and clears [activity]. runUntil and
 * runFor are built on step, where runFor truncates, so 305 ms means 30 steps. The tap helpers
 * dispatch synthetic touches and then step once so the result is handled.
 */
package com.moloco.sdk.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.AdActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the device's and the user's part while a fullscreen ad shows: starts the activity the SDK
 * asked for, runs the clock (the main looper and the video player's thread) 10 ms at a time,
 * takes a screenshot once the ad has shown for a second, taps the screen when asked, and closes
 * the activity when the ad finishes it.
 */
class FullscreenHost(private val print: (String) -> Unit = ::println) {
    /**
     * Set only by step when AdActivity starts, and cleared by step when it finishes.
     */
    var activity: Activity? = null
        private set
    private var controller: ActivityController<out Activity>? = null
    private var elapsedMillis = 0L

    /** The links the ad opened (click-throughs). */
    val openedLinks = mutableListOf<String>()

    /** Runs the clock 10 ms, lets every looper do its due work, and handles what the app asked. */
    fun step() {
        // Moves the main looper's clock forward 10 ms and runs what became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The other loopers, such as the video player's thread, are idled without advancing the
        // clock again, so only the work already due on them runs.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        // The main looper is idled a second time to run what those loopers posted back to it.
        shadowOf(Looper.getMainLooper()).idle()
        // A 1 ms real sleep lets the SDK's real threads make progress between steps.
        Thread.sleep(1)
        elapsedMillis += 10
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Drains every intent started since the last step, since several can be queued within one
        // step. Intents that are neither AdActivity nor ACTION_VIEW are dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.className == AdActivity::class.java.name) {
                print("host: starts ${intent.component?.shortClassName}")
                // setup takes the activity through create, start, postCreate, resume and visible,
                // much as a system launch would.
                controller = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
                activity = controller!!.get()
                elapsedMillis = 0
            } else if (intent.action == Intent.ACTION_VIEW) {
                print("host: opens ${intent.data}")
                openedLinks += intent.data.toString()
            }
        }
        val current = activity
        // Finishing only marks the activity; the host completes its lifecycle here and forgets it.
        if (current != null && current.isFinishing) {
            print("host: the ad's activity finished")
            controller?.pause()?.stop()?.destroy()
            controller = null
            activity = null
        }
    }

    /** Steps until [condition] holds, at most [timeoutMillis] of real time. */
    fun runUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean): Boolean {
        // The deadline is in real time, not stepped time. Each step sleeps at least 1 ms for 10 ms
        // of clock, so 30 s of real time covers at most about 300 s of ad time.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // Returns false on timeout instead of throwing. The condition is checked before each
            // step, so a condition that is already true costs no step.
            if (System.currentTimeMillis() > deadline) return false
            step()
        }
        return true
    }

    /** Steps for [millis] of the clock. */
    fun runFor(millis: Long) = repeat((millis / 10).toInt()) { step() }

    /** The user taps the middle of what shows of [view] (e.g. a banner in the host's screen). */
    fun tapView(view: View) {
        // getGlobalVisibleRect fills in only the on-screen part of the view, so a partly hidden
        // view is tapped at the centre of what still shows.
        val visible = android.graphics.Rect().also { view.getGlobalVisibleRect(it) }
        val x = visible.exactCenterX()
        val y = visible.exactCenterY()
        print("host: the user taps the banner at (${"%.0f".format(x)}, ${"%.0f".format(y)}) px")
        val time = SystemClock.uptimeMillis()
        // The event is dispatched on the root view, so it goes through normal hit-testing and
        // reaches whatever is on top at that point.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP event, 50 ms later with the same down time, completes one tap gesture.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // One step lets click handlers posted to the loopers run.
        step()
    }

    /** The user taps the ad's screen at ([xDp], [yDp]); negative values count from the right / bottom. */
    fun tap(xDp: Float, yDp: Float) {
        // With no ad activity, the tap is dropped.
        val view = activity?.window?.decorView ?: return
        val density = view.resources.displayMetrics.density
        // Negative values count back from the edge: with a width of 1080 px and density 2.0, xDp =
        // -20 gives 1040 px.
        val x = if (xDp < 0) view.width + xDp * density else xDp * density
        val y = if (yDp < 0) view.height + yDp * density else yDp * density
        print("host: the user taps at (${"%.0f".format(x)}, ${"%.0f".format(y)}) px")
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        step()
    }

    /**
     * The user taps the button that shows [description] once it can be tapped; false while there is
     * no such button.
     */
    fun tapButton(description: String): Boolean {
        val decor = activity?.window?.decorView ?: return false
        // Compose lays out what changed when it draws, which Robolectric leaves out: draw once.
        decor.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        // Searches every Compose root in the hierarchy, parents before children, for a clickable,
        // enabled node whose content description matches, ignoring case. The first match wins.
        val node = composeRoots(decor)
            .flatMap { allNodes(it.semanticsOwner.rootSemanticsNode) }
            .firstOrNull { node ->
                val config = node.config
                SemanticsActions.OnClick in config && SemanticsProperties.Disabled !in config &&
                    SemanticsProperties.ContentDescription in config &&
                    config[SemanticsProperties.ContentDescription].any { it.equals(description, ignoreCase = true) }
            } ?: return false
        // boundsInWindow is in pixels while tap takes dp, so the centre is divided by the density
        // here and multiplied back inside tap.
        val center = node.boundsInWindow.center
        val density = decor.resources.displayMetrics.density
        tap(center.x / density, center.y / density)
        return true
    }

    /**
     * Recurses through every ViewGroup child and collects each view that implements
     * ViewRootForTest, as Compose's host views do.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> =
        listOfNotNull(view as? ViewRootForTest) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Lists parents before their children, so an outer matching node wins in firstOrNull above.
     */
    private fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::allNodes)

    fun screenshot(file: File) {
        // Without an ad activity, no screenshot is written.
        activity?.window?.decorView?.let { ExampleHost.screenshot(it, file) }
    }
}
