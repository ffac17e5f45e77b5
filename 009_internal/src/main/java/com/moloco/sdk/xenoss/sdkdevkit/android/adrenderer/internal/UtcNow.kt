package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Generates a epoch time in milliseconds.
 *
 * @return current epoch time in milliseconds.
 */
fun utcNowEpochMillis(): Long = System.currentTimeMillis()

fun createSimpleDateFormat(
    pattern: String
): SimpleDateFormat {
    // Locale.ROOT and UTC keep the formatted output independent of the device's language and time
    // zone.
    return SimpleDateFormat(pattern, Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
