package com.moloco.sdk.internal.publisher.nativead.ui.templates

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.moloco.sdk.internal.publisher.nativead.ui.clickable

@Composable
fun NativeMediumImage(
    modifier: Modifier = Modifier,
    data: NativeMediumImageData,
) {
    NativeMedium(
        modifier = modifier,
        data = data
    ) {
        // weight(1f) gives the image whatever space the other NativeMedium children leave.
        // fillMaxWidth then stretches it across, inside the shared horizontal padding.
        val imageModifier: Modifier = Modifier
            .padding(
                horizontal = nativeMediumContentHorizontalPadding,
                vertical = 11.dp,
            )
            .weight(1f)
            .fillMaxWidth()
            .clickable(data.mainImage.onClick)

        // ContentScale.Fit keeps the whole image visible inside that box. It does not crop, so any
        // spare space stays empty.
        AsyncImage(
            model = data.mainImage.uri,
            contentDescription = "main image",
            modifier = imageModifier,
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun NativeMediumImagePreview() {
    MaterialTheme {
        NativeMediumImage(
            data = NativeMediumImageData(
                title = "Title",
                socialContext = "Description or social context information",
                advertiserName = "Advertiser Name",
                mainImage = NativeTemplateBaseData.Image(
                    uri = Uri.EMPTY,
                    width = 1280,
                    height = 720,
                ),
                iconImage = null,
                onClickThrough = { },
                onClick = { },
                onLoadLoggingUrls = { },
                onImpressionLoggingUrls = { },
            ),
        )
    }
}
