/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the digest passed through toHex.
 */
package com.moloco.sdk.internal

import java.security.MessageDigest

fun String.toMD5(): String = MessageDigest.getInstance("MD5")
    .apply {
        update(toByteArray())
    }.digest().toHex()
