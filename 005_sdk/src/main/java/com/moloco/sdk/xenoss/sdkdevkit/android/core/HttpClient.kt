/*
 * Provides the shared Ktor client, a per-request timeout helper, and URL rewriting that points
 * requests at another server. serverUrl reads the system property on every call, so setting or
 * clearing the property affects only later requests.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

/**
 * Name of the system property that points the SDK's servers at another host, e.g.
 * "http://127.0.0.1:8080": every URL that the SDK names by host keeps its path and takes this
 * scheme, host and port instead.
 */
const val SERVER_OVERRIDE_PROPERTY = "moloco.sdk.server"

/**
 * [url] with its scheme, host and port replaced by the [SERVER_OVERRIDE_PROPERTY] setting, when set.
 */
fun serverUrl(url: String): String {
    val server = System.getProperty(SERVER_OVERRIDE_PROPERTY)?.trimEnd('/') ?: return url
    val pathStart = url.indexOf('/', url.indexOf("://") + 3)
    return server + if (pathStart < 0) "" else url.substring(pathStart)
}

/**
 * The SDK's one HTTP client (OkHttp engine, request timeouts enabled).
 */
private val instance: HttpClient by lazy {
    HttpClient(OkHttp) {
        // requestTimeoutMillis relies on this plugin being installed.
        install(HttpTimeout)
    }
}

/**
 * Returns the same client on every call; it is built on first use, and Kotlin's default lazy makes
 * that thread-safe.
 */
fun HttpClient(): HttpClient = instance

/**
 * Sets the timeout of this request.
 */
fun HttpRequestBuilder.requestTimeoutMillis(timeoutMillis: Long) {
    timeout { requestTimeoutMillis = timeoutMillis }
}
