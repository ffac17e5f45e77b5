/*
 * Recreates the process-start step that Robolectric skips, so the androidx.startup initializers
 * run before the SDK is used. HostSession calls it once per session.
 */
package com.moloco.sdk.example

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * What Android does when the app's process starts and Robolectric leaves out: it creates the
 * manifest's content providers, here androidx.startup's, which runs the startup initializers
 * (the SDK's context setup, the process lifecycle).
 */
fun startAppProcess() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.moloco.sdk.androidx-startup")
}
