package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Corner radii scale with icon size: 7dp on 64dp is about 11%, 5dp on 42dp about 12%.
 */
private val RoundedCornerShapeSmall = RoundedCornerShape(7.dp)
private val RoundedCornerShapeMedium = RoundedCornerShape(5.dp)

/**
 * The Icon Image Small.
 *
 * @param modifier The modifier to be applied to the layout.
 * @param imageUri The URI of the icon to be displayed.
 * @param onClick The action to be performed when the icon is clicked.
 */
@Composable
internal fun IconImageSmall(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?,
) {
    // The size is appended after the caller's modifier, so a size the caller already set
    // constrains this one and wins.
    IconImage(
        modifier = modifier.size(64.dp),
        imageUri = imageUri,
        roundedCornerShape = RoundedCornerShapeSmall,
        onClick = onClick,
    )
}

/**
 * The Icon Image Medium.
 *
 * @param modifier The modifier to be applied to the layout.
 * @param imageUri The URI of the icon to be displayed.
 * @param onClick The action to be performed when the icon is clicked.
 */
@Composable
internal fun IconImageMedium(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?,
) {
    IconImage(
        modifier = modifier.size(42.dp),
        imageUri = imageUri,
        roundedCornerShape = RoundedCornerShapeMedium,
        onClick = onClick,
    )
}

/**
 * The Icon Image.
 *
 * @param modifier The modifier to be applied to the layout.
 * @param imageUri The URI of the icon to be displayed.
 * @param roundedCornerShape The shape to be used for the icon image.
 * @param onClick The action to be performed when the icon is clicked.
 */
@Composable
private fun IconImage(
    modifier: Modifier = Modifier,
    imageUri: String,
    roundedCornerShape: RoundedCornerShape,
    onClick: (() -> Unit)?,
) {
    // clip comes before clickable so the click indication is drawn inside the rounded shape; Crop
    // fills the whole square and trims the image's overflow instead of letting it stretch.
    AsyncImage(
        model = imageUri,
        contentDescription = "ad icon",
        modifier = modifier
            .clip(roundedCornerShape)
            .clickable(onClick),
        contentScale = ContentScale.Crop,
    )
}

/**
 * The Preview for Icon Image.
 */
@Preview
@Composable
private fun IconImagePreview() {
    MaterialTheme {
        IconImageSmall(
            imageUri = "https://images.example/icon.jpg",
            onClick = null,
        )
    }
}
