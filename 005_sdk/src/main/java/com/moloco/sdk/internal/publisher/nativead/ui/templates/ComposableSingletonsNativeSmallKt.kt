/*
 * Builds content for the small template in the same way. A fixed headline, subtitle, icon, rating
 * and button text go into a NativeTemplateBaseData with no video part, which NativeSmall renders
 * in a 320 by 100 dp area.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sample content for previewing the small template.
 */
object `ComposableSingletons$NativeSmallKt` {
    /**
     * Each invocation creates fresh data objects. The empty lambdas mean any callback runs without
     * effect, and the var can be reassigned within the module.
     */
    internal var `lambda-1`: @Composable () -> Unit = {
        val container = Modifier.size(320.dp, 100.dp)
        val icon = NativeTemplateBaseData.Image(
            "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
            {},
        )
        val headline = NativeTemplateBaseData.TextField(
            "Sample Game Title",
            {},
        )
        val subtitle = NativeTemplateBaseData.TextField(
            "Sample Studio",
            {},
        )
        val rating = NativeTemplateBaseData.Rating(
            4.0f,
            5,
            {},
        )
        val cta = NativeTemplateBaseData.CTA(
            "Download Now",
            {},
        )
        val data = NativeTemplateBaseData(
            headline,
            subtitle,
            icon,
            rating,
            cta,
            {},
            {},
        )
        NativeSmall(
            container,
            data,
        )
    }
}
