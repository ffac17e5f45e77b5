/*
 * Reports battery and power readings through the VolumeController properties: volume is the
 * battery charging status, maxVolume is the battery level scale, and isVolumeMuted is whether
 * power-save mode is on.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager

internal class BatteryService(private val context: Context) : VolumeController {
    override val volume: Int
        get() {
            // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
            // intent; the status falls back to 1 if the intent or extra is missing.
            return context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )?.getIntExtra(BatteryManager.EXTRA_STATUS, 1) ?: 1
        }

    override val maxVolume: Int
        get() {
            return context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        }

    @Suppress("WrongConstant")
    override val isVolumeMuted: Boolean
        get() {
            // The cast throws if the "power" service lookup returns null.
            return (context.getSystemService("power") as PowerManager).isPowerSaveMode
        }
}
