/*
 * Drives only the main looper, unlike FullscreenHost.step, which also idles the other loopers.
 * HostSession and ExampleHost use these functions while no ad activity is showing.
 */
package com.moloco.sdk.example

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the paused main looper in 10 ms steps (the SDK's network work runs on real threads
 * meanwhile) until [condition] holds; false when [timeoutMillis] of real time pass first.
 */
fun runMainLooperUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // A 2 ms real sleep per 10 ms step gives the SDK's real threads time to post their results
        // to the looper.
        Thread.sleep(2)
    }
    return true
}

/**
 * Runs the main looper for [millis] of its clock, in 10 ms steps.
 */
fun runMainLooperFor(millis: Long) {
    repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
}
