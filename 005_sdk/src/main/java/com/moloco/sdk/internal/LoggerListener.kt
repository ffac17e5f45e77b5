package com.moloco.sdk.internal

/**
 * Listener to receive log messages after internal logging.
 */
public interface LoggerListener {
    /**
     * Callback when the internal logger has posted a log message.
     *
     * @param tag The contextual tag of the logged message.
     * @param msg The logged message.
     */
    public fun onLog(tag: String, msg: String)
}
