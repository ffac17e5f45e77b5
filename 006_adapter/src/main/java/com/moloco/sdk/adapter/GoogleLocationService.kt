/*
 * Reads the fused provider's last known location and returns it as LocationData, or null when
 * there is none or the lookup fails. getLocation turns the Play Services callback into a suspend
 * call on the IO dispatcher, and invoke narrows latitude and longitude to Float.
 */
package com.moloco.sdk.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class GoogleLocationService(private val context: Context) : LocationService {
    override suspend fun invoke(): LocationData? {
        val location = getLocation() ?: return null

        return LocationData(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.accuracy,
        )
    }

    // 위치 권한이 필요함
    @SuppressLint("MissingPermission")
    private suspend fun getLocation(): Location? = withContext(Dispatchers.IO) {
        runCatching {
            // Any exception thrown in here, such as one for a missing location permission, is
            // caught by runCatching and becomes null.
            suspendCoroutine { continuation ->
                var isContinuationAlreadyResumed = false

                LocationServices.getFusedLocationProviderClient(context).lastLocation
                    .addOnCompleteListener { task ->
                        if (isContinuationAlreadyResumed)
                            return@addOnCompleteListener
                        isContinuationAlreadyResumed = true

                        continuation.resume(if (task.isSuccessful) task.result else null)
                    }
            }
        }.getOrNull()
    }
}
