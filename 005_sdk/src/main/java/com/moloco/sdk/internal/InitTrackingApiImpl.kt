/*
 * Turns an init outcome into a tracking URL and hands it to the persistent request sender. The
 * region is put into the endpoint template, and the package name, status and any error code are
 * added as query parameters. Any exception is logged, not thrown.
 */
package com.moloco.sdk.internal

import android.net.Uri
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

internal class InitTrackingApiImpl(
    private val endpoint: String,
    private val applicationPackageName: String,
    private val persistentHttpRequest: PersistentHttpRequest,
) : InitTrackingApi {
    override fun invoke(initStatus: Result<Unit, Int?>, region: String) {
        try {
            var preparedUrl = Uri.parse(endpoint.replace("{{region}}", region))
                .buildUpon()
                .appendQueryParameter("package_name", applicationPackageName)
                .appendQueryParameter("status", if (initStatus is Result.Success) "true" else "false")
                .run {
                    // A failure with code 7 adds err_code=7; a failure with a null code adds
                    // nothing, and status=false still marks it.
                    if (initStatus is Result.Failure && initStatus.value != null) {
                        appendQueryParameter("err_code", initStatus.value.toString())
                    } else {
                        this
                    }
                }
                .build()
                .toString()
            persistentHttpRequest.send(preparedUrl)

        } catch (e: Exception) {
            MolocoLogger.error("InitTrackingApiImpl", e.toString())
        }
    }
}
