/*
 * Holds one composable lambda that builds a fixed NativeMediumVideoData from hard-coded text, an
 * image address, a rating and empty callbacks. It then passes that data with a 300 by 250 dp
 * modifier to NativeMediumVideo. Nothing is shared between calls, and each invocation rebuilds
 * every data object.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sample content for previewing the medium video template.
 */
object `ComposableSingletons$NativeMediumVideoKt` {
    /**
     * This is a var, so code in the same module may swap in other content. Every empty lambda
     * passed below does nothing when invoked, so interactions with this content have no effect.
     */
    internal var `lambda-1`: @Composable () -> Unit = {
        val container = Modifier.size(300.dp, 250.dp)
        val video = NativeMediumVideoData.Video(
            {},
            {},
        )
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
        val data = NativeMediumVideoData(
            video,
            headline,
            subtitle,
            icon,
            rating,
            cta,
            {},
            {},
        )
        NativeMediumVideo(
            container,
            data,
        )
    }
}
