package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Media slot of the NativeMedium sample
internal val nativeMediumSampleMedia: @Composable ColumnScope.() -> Unit = {}

// NativeMedium sample filled with placeholder ad data
internal val nativeMediumSample: @Composable () -> Unit = {
    NativeMedium(
        Modifier
            .size(300.dp, 250.dp),
        NativeTemplateBaseData(
            NativeTemplateBaseData.TextField(
                "Bubble Pop! Puzzle Game Legend",
                {}
            ),
            NativeTemplateBaseData.TextField(
                "Sample Games Studio",
                {}
            ),
            NativeTemplateBaseData.Image(
                "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
                {}
            ),
            NativeTemplateBaseData.Rating(
                4.0f,
                5,
                {}
            ),
            NativeTemplateBaseData.CTA(
                "Download Now",
                {}
            ),
            {},
            {}
        ),
        nativeMediumSampleMedia
    )
}
