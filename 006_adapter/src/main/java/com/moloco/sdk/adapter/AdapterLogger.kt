/*
 * Wraps the SDK logger for adapters, passing the tag and the debug-build flag with every message;
 * MolocoLogger.adapter decides whether a message is written.
 */
package com.moloco.sdk.adapter

import com.moloco.sdk.internal.MolocoLogger

/**
 * An adapter's logger: its messages go to the SDK's log under [TAG]; debug builds always log.
 */
class AdapterLogger(val TAG: String, val isDebugBuild: Boolean) {
    fun log(msg: String) {
        MolocoLogger.adapter(TAG, isDebugBuild, msg)
    }
}
