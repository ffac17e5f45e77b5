package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.moloco.sdk.R

/**
 * Opaque grey (ARGB) shared by both titles and both sponsor text sizes, so changing it recolours
 * all four.
 */
private val TitleColor = Color(0xFF505050)

/**
 * Bold weight shared by TitleSmall and TitleMedium; their only difference is font size, 15.sp
 * versus 12.sp.
 */
private val TitleFontWeight = FontWeight.W700

/**
 * Regular weight shared by SponsorLabel and both sponsor text sizes.
 */
private val SponsorTextWeight = FontWeight.W400

/**
 * @param modifier - Modifier to be applied to the Text
 * @param text - ad title
 * @param onClick - callback to handle click event
 * */
@Composable
internal fun TitleSmall(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)?,
) = NativeAdText(
    modifier = modifier,
    text = text,
    color = TitleColor,
    fontSize = 15.sp,
    fontWeight = TitleFontWeight,
    onClick = onClick,
)

/**
 * @param modifier - Modifier to be applied to the Text
 * @param text - ad title
 * @param onClick - callback to handle click event
 * */
@Composable
internal fun TitleMedium(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)?,
) = NativeAdText(
    modifier = modifier,
    text = text,
    color = TitleColor,
    fontSize = 12.sp,
    fontWeight = TitleFontWeight,
    onClick = onClick,
)

/**
 * @param modifier - Modifier to be applied to the Text
 */
@Composable
internal fun SponsorLabel(
    modifier: Modifier = Modifier,
) = NativeAdText(
    modifier = modifier,
    text = stringResource(R.string.moloco_sponsored),
    color = Color(0xFF969696),
    fontSize = 8.sp,
    fontWeight = SponsorTextWeight,
    onClick = null,
)

/**
 * @param modifier - Modifier to be applied to the Text
 * @param text - sponsor label
 */
@Composable
internal fun SponsorTextSmall(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)?,
) = NativeAdText(
    modifier = modifier,
    text = text,
    color = TitleColor,
    fontSize = 12.sp,
    fontWeight = SponsorTextWeight,
    onClick = onClick
)

/**
 * Same as SponsorTextSmall but at 10.sp; text is the sponsor label and onClick is passed through
 * to NativeAdText unchanged.
 */
@Composable
internal fun SponsorTextMedium(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)?,
) = NativeAdText(
    modifier = modifier,
    text = text,
    color = TitleColor,
    fontSize = 10.sp,
    fontWeight = SponsorTextWeight,
    onClick = onClick,
)
