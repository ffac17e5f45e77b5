/*
 * Process-wide map of web views keyed by hashCode; put stores a view and returns its key, get
 * casts the stored entry to the caller's type, and remove drops it.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

object WebViewRepository {
    val cache = mutableMapOf<Int, BaseWebView>()
    /**
     * Two views with equal hash codes share one key, so the later put replaces the earlier view.
     */
    fun put(wv: BaseWebView) = wv.hashCode().also { cache[it] = wv }
    fun remove(id: Int) {
        cache.remove(id)
    }
    internal inline operator fun <reified T> get(id: Int): T = cache[id] as T
}
