/*
 * Draws the medium native ad template with a video as its main content. NativeMediumVideo passes
 * its modifier and data to NativeMedium, along with a content lambda in which VastRenderer plays
 * the VAST ad from the video's view model. The renderer gets black as its color, and its close,
 * mute, skip and CTA buttons are passed as null. A preview composable builds sample data with
 * empty handlers.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.moloco.sdk.internal.publisher.nativead.ui.clickable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer

@Composable
internal fun NativeMediumVideo(
    modifier: Modifier = Modifier,
    data: NativeMediumVideoData,
) {
    // weight(1f) below only works in the scope NativeMedium gives this lambda; it gives the video
    // a weighted share of the leftover space, inside 6 dp vertical padding and the template's
    // shared horizontal padding.
    NativeMedium(
        modifier = modifier,
        data = data,
    ) {
        // video.onClick is set both on the clickable modifier and in all three arguments of
        // OverrideVastContainerOnClick.
        val video = data.video
        // Every click on the video container is routed to the ad's click handler.
        VastRenderer(
            video.vastAdViewModel,
            Modifier
                .padding(
                    vertical = 6.dp,
                    horizontal = NativeMediumContentHorizontalPadding
                )
                .weight(1f)
                .fillMaxWidth()
                .clickable(video.onClick),
            Color.Black,
            null,
            AdCloseCountdownButton = null,
            MuteButton = null,
            AdSkipCountdownButton = null,
            overrideVastContainerOnClick = OverrideVastContainerOnClick(
                data.video.onClick,
                data.video.onClick,
                data.video.onClick
            ),
            CTAButton = null
        )
    }
}

@Preview
@Composable
private fun NativeMediumVideoPreview() {
    // The preview wraps the template in MaterialTheme, uses empty lambdas for every click handler,
    // sets rating to null and creates a new video view model.
    MaterialTheme {
        NativeMediumVideo(
            data = NativeMediumVideoData(
                icon = NativeTemplateBaseData.Image(
                    uri = "https://assets.example/app-icon.png",
                    onClick = {}
                ),
                title = NativeTemplateBaseData.TextField("Sample App", null),
                sponsored = NativeTemplateBaseData.TextField("Sample App Description", null),
                cta = NativeTemplateBaseData.CTA("Get Sample App") {},
                rating = null,
                video = NativeMediumVideoData.Video(
                    onClick = {},
                    vastAdViewModel = NativeMediumVideoAdViewModel()
                ),
                privacyOnClick = {},
                mainLinkOnClick = {}
            )
        )
    }
}
