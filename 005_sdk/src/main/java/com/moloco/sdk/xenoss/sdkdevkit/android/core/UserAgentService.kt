/*
 * Supplies the user agent string as a function-like service, worked out once for each instance.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import android.content.Context
import android.webkit.WebSettings

/**
 * The device's web user agent, sent with bid requests.
 */
fun interface UserAgentService {
    operator fun invoke(): String
}

internal class UserAgentServiceImpl(private val context: Context) : UserAgentService {
    private val userAgent by lazy {
        // WebSettings can throw, so a failure falls back to the JVM's http.agent property and then
        // to an empty string. The first result is cached for every later call.
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
            ?: System.getProperty("http.agent")
            ?: ""
    }

    override fun invoke(): String = userAgent
}
