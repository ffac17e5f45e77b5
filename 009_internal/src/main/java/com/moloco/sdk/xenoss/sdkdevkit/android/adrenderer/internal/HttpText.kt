/*
 * Fetches a URL's body as text with a 10 second request timeout, turning every failure into null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeoutMillis
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

private const val TIMEOUT_MILLIS = 10_000L

/**
 * The body of a GET of [url], or null when it fails.
 */
internal suspend fun xenossHttpGetText(url: String): String? = try {
    // A non-success status gives null without reading the body.
    HttpClient().get(url) { requestTimeoutMillis(TIMEOUT_MILLIS) }.takeIf { it.status.isSuccess() }?.bodyAsText()
} catch (e: Exception) {
    null
}
