package com.moloco.sdk.internal.error.crash.anr

import android.content.Context

/*
 * Durable [WatermarkStore] over SharedPreferences.
 *
 * The write is synchronous (commit) so the watermark is on disk before the scan moves on.
 */
internal class SharedPreferencesWatermarkStore(
    private val context: Context,
) : WatermarkStore {
    /**
     * Defaults to 0 when never written, so the first scan accepts every ANR within the age guard.
     */
    override fun getWatermarkMs(): Long = prefs().getLong(WATERMARK_KEY, 0L)

    /**
     * Equal or older timestamps are no-ops, so callers may write after every handled record.
     */
    override fun setWatermarkMs(exitTimestampMs: Long) {
        // Monotonic: never move the watermark backwards.
        if (exitTimestampMs > getWatermarkMs()) {
            prefs().edit().putLong(WATERMARK_KEY, exitTimestampMs).commit()
        }
    }

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS_NAME = "moloco_crash_reporting"
        const val WATERMARK_KEY = "anr_watermark_ms"          // exit records at or before this aren't reported again
    }
}
