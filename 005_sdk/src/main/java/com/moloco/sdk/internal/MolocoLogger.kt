/*
 * Sends SDK log calls to android.util.Log. adapter, debug and info are gated on logEnabled, while
 * warn and error always write.
 */
package com.moloco.sdk.internal

import android.util.Log

/**
 * The SDK's logger. Every message goes to logcat under a "Moloco" prefixed tag; debug and info
 * messages are written only while debug logging is on (the "debug.moloco.enable_logs" system
 * property, see [AdbUtil]) or when a caller forces them.
 */
object MolocoLogger {
    private const val PREFIX = "Moloco"

    /**
     * Set to true to write debug and info messages regardless of the system property.
     */
    @Volatile
    var logEnabled: Boolean = AdbUtil.canShowLogs("debug.moloco.enable_logs")

    /**
     * Joins PREFIX and the caller's tag with a vertical bar; for example, "Net" becomes
     * "PREFIX|Net" with the prefix's value in place of the word PREFIX.
     */
    private fun tag(tag: String) = "$PREFIX|$tag"

    /**
     * isDebugBuild lets an adapter log in its own debug builds even while logEnabled is false.
     */
    fun adapter(tag: String, isDebugBuild: Boolean, msg: String) {
        if (logEnabled || isDebugBuild) Log.d(tag(tag), msg)
    }

    fun debug(tag: String, msg: String) {
        if (logEnabled) Log.d(tag(tag), msg)
    }

    fun info(tag: String, msg: String) {
        if (logEnabled) Log.i(tag(tag), msg)
    }

    /**
     * showToast is accepted for the callers that ask for one; a library shows no toast, the
     * message is logged as a warning.
     */
    fun warn(tag: String, msg: String, showToast: Boolean = false) {
        Log.w(tag(tag), msg)
    }

    fun error(
        tag: String = PREFIX,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
    ) {
        // The exception may be null, in which case only the message is written.
        Log.e(tag(tag), msg, exception)
    }
}
