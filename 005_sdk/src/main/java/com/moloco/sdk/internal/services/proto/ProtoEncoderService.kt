/*
 * Serializes a protobuf message and Base64-encodes it so the result can go into a URL query
 * without escaping.
 */
package com.moloco.sdk.internal.services.proto

import android.util.Base64
import com.google.protobuf.MessageLite

/**
 * Encodes a protobuf message for a URL query parameter.
 */
internal interface ProtoEncoderService {
    fun encode(message: MessageLite): String
}

/**
 * URL-safe Base64 of the message's bytes, without padding or line breaks.
 */
internal class ProtoEncoderServiceImpl : ProtoEncoderService {
    /**
     * For example, three bytes encode to four characters, and two bytes to three characters
     * because the padding is dropped.
     */
    override fun encode(message: MessageLite): String =
        Base64.encodeToString(message.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
