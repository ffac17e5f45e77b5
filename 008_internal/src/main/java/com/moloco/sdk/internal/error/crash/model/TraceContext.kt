/*
 * Carries a trace id and span id, serialized under the keys trace_id and span_id.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class TraceContext(
    @SerialName("trace_id")
    val traceId: String,
    @SerialName("span_id")
    val spanId: String,
)
