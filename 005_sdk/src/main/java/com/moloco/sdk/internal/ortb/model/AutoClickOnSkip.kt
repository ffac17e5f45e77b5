package com.moloco.sdk.internal.ortb.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Determines if auto click on skip is enabled and what is the link to track this event.
 * @param enabled represents if auto click is enabled
 * @param eventLink represents a link to track the event
 */
@Serializable
class AutoClickOnSkip(
    @SerialName("enabled") val enabled: Boolean,
    @SerialName("event_link") val eventLink: String? = null,
)
