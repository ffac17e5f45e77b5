/*
 * Takes a nullable click handler: null returns the modifier unchanged, so the element stays
 * non-clickable.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

internal fun Modifier.clickable(onClick: (() -> Unit)?): Modifier {
    return if (onClick != null) {
        clickable { onClick() }
    } else {
        this
    }
}
