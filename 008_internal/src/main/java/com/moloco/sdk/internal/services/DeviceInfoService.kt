/*
 * Builds a DeviceInfo snapshot from Build constants, the default locale, the telephony carrier
 * name, the display density and the boot time. It also exposes extra properties read from system
 * services. Each deviceInfo call reads these values fresh, except tablet status, which is computed
 * once and then reused.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

import java.util.Locale

internal class DeviceInfoService(private val context: Context) : DeviceInfoProvider {

    /**
     * Computed on the first isTablet call; configuration changes after that are not reflected.
     */
    private val tabletLazy: Lazy<Boolean> = lazy { computeIsTablet() }

    @Deprecated("Use invoke() instead", ReplaceWith("deviceInfo"))
    override operator fun invoke(): DeviceInfo = deviceInfo()

    override fun deviceInfo(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        hwname = Build.HARDWARE ?: "",
        isTablet = isTablet(),
        os = "android",
        osv = Build.VERSION.RELEASE,
        api = Build.VERSION.SDK_INT,
        language = Locale.getDefault().language,
        carrier = ContextCompat.getSystemService(context, TelephonyManager::class.java)?.networkOperatorName ?: "",
        pxratio = Resources.getSystem().displayMetrics.density,
        bootime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()),
        hwv = Build.HARDWARE ?: "",
        hwm = Build.BRAND ?: "",
    )

    // Whether the device has a gyroscope; null if the sensor service can't be queried.
    override val limitAdTracking: Boolean?
        get() = try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        } catch (e: Exception) {
            // Any failure getting or casting the sensor service yields null.
            null
        }

    override val platform: String
        get() = "android"

    // This is not the advertising ID, this is the locale of the current input method subtype.
    override val advertisingId: String?
        get() = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).currentInputMethodSubtype?.locale

    private fun computeIsTablet(): Boolean {
        val smallestWidth = context.resources.configuration.smallestScreenWidthDp
        // A 600 dp threshold: a smallest width of 411 dp is not a tablet, while 800 dp is.
        return smallestWidth >= 600
    }

    fun isTablet(): Boolean {
        return tabletLazy.value
    }
}
