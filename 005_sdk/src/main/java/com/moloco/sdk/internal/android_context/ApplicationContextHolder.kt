/*
 * Keeps one process-wide Context for SDK code that has none at hand. getApplicationContext can
 * store a context first, then returns the held one or throws IllegalStateException.
 */
package com.moloco.sdk.internal.android_context

import android.annotation.SuppressLint
import android.content.Context

/**
 * Keeps the application context that the startup initializer (or the first SDK call) stores.
 */
@SuppressLint("StaticFieldLeak")
internal object ApplicationContextHolder {
    private var applicationContext: Context? = null

    fun store(context: Context) {
        // The given context itself is kept when its applicationContext is null. Each call replaces
        // the earlier value.
        applicationContext = context.applicationContext ?: context
    }

    fun get(): Context? = applicationContext
}

/**
 * The stored application context; [context], when given, is stored first.
 */
internal fun getApplicationContext(context: Context? = null): Context {
    context?.let { ApplicationContextHolder.store(it) }
    return ApplicationContextHolder.get()
        ?: throw IllegalStateException("Application context is not available: the SDK is not initialized")
}
