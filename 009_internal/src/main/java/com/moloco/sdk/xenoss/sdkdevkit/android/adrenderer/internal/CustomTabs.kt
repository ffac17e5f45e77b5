/*
 * Opens an external link, trying a Custom Tab first and falling back to a plain view intent.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens [url] in a Custom Tab, or, when none can open it, in whatever app views it.
 * False when nothing could open it.
 */
internal fun tryStartCustomTabs(activity: Activity, url: String): Boolean {
    // A blank URL fails without trying either way.
    if (url.isBlank()) return false
    val uri = Uri.parse(url)
    return try {
        CustomTabsIntent.Builder().build().launchUrl(activity, uri)
        true
    } catch (e: ActivityNotFoundException) {
        // Only an ActivityNotFoundException from the Custom Tab leads here; any failure of the
        // view intent is logged and returns false.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.e("ExternalLinkHandler", "No app can open $url", e)
            false
        }
    }
}
