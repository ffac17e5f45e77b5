package com.moloco.sdk.internal

/**
 * Centralized public string constants for use within the SDK.
 *
 * This object is intended for commonly reused values such as fallback text,
 * placeholder content, or default strings used throughout the SDK.
 */
object Constants {
    /**
     * Shared texts. Changing a value changes every message that reuses it.
     */
    const val MOLOCO = "Moloco"
    const val DEPRECATED_MOLOCO_NO_LONGER_USED = "No longer used with Moloco"
    const val NO_FILL = "No fill"
}
