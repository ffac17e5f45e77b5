/*
 * Builds the medium native template variant that shows a main image. It hands the shared fields to
 * NativeMedium and fills that template's content slot with an image that loads asynchronously.
 * NativeMediumImageData carries the main image alongside the base fields, which it passes
 * unchanged to NativeTemplateBaseData. The preview builds sample data with a title, advertiser
 * text and an Install call to action, but no rating and no privacy handler.
 */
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
        // weight(1f) lets the image take the space left in the enclosing column after its
        // unweighted children. The image's own click handler is attached here, separate from the
        // template's main link click.
        val imageModifier: Modifier = Modifier
            .padding(
                horizontal = NativeMediumContentHorizontalPadding,
                vertical = 11.dp,
            )
            .weight(1f)
            .fillMaxWidth()
            .clickable(data.mainImage.onClick)

        // ContentScale.Fit scales the whole image to fit inside the weighted box while keeping its
        // aspect ratio, so the image is never cropped.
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
                title = NativeTemplateBaseData.TextField("Title", null),
                sponsored = NativeTemplateBaseData.TextField("Advertiser Name", null),
                mainImage = NativeTemplateBaseData.Image(
                    uri = Uri.EMPTY.toString(),
                    onClick = null,
                ),
                icon = NativeTemplateBaseData.Image(uri = Uri.EMPTY.toString(), onClick = null),
                rating = null,
                cta = NativeTemplateBaseData.CTA("Install") { },
                privacyOnClick = null,
                mainLinkOnClick = { },
            ),
        )
    }
}

/**
 * The medium template's data, with its main image.
 */
class NativeMediumImageData(
    val mainImage: NativeTemplateBaseData.Image,
    title: NativeTemplateBaseData.TextField,
    sponsored: NativeTemplateBaseData.TextField?,
    icon: NativeTemplateBaseData.Image,
    rating: NativeTemplateBaseData.Rating?,
    cta: NativeTemplateBaseData.CTA,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: (() -> Unit)?,
) : NativeTemplateBaseData(title, sponsored, icon, rating, cta, privacyOnClick, mainLinkOnClick)
