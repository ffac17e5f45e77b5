package com.moloco.sdk.internal

import android.content.Context
import com.moloco.sdk.internal.android_context.getApplicationContext

/**
 * The OpenRTB auction price macro, replaced by the winning price in a bid's markup and its URLs.
 */
private const val AUCTION_PRICE_MACRO = "\${AUCTION_PRICE}"

/**
 * Replaces every `${AUCTION_PRICE}` with [price]. A null price leaves the macro in place.
 */
internal fun String.substituteMacroses(price: Float?): String =
    if (price == null) this else replace(AUCTION_PRICE_MACRO, price.toString())

/**
 * Lower-case hexadecimal form of the bytes, two digits a byte.
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Package name of the application the SDK runs in.
 */
internal fun applicationPackageName(context: Context = getApplicationContext()): String = context.packageName
