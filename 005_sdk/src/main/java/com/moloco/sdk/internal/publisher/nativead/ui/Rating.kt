/*
 * Draws a star rating as a row of icons. The size wrappers fix the row height and delegate to
 * Rating, which draws outOf stars and tints the leading ones as filled.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.moloco.sdk.R

@Composable
internal fun RatingSmall(
    modifier: Modifier = Modifier,
    stars: Int,
    outOf: Int,
    onClick: (() -> Unit)?,
) {
    // Fixes the row at 15dp tall. RatingMedium uses 12dp and otherwise passes its arguments
    // through in the same way.
    Rating(
        modifier = modifier.height(15.dp),
        stars = stars,
        outOf = outOf,
        onClick = onClick,
    )
}

@Composable
internal fun RatingMedium(
    modifier: Modifier = Modifier,
    stars: Int,
    outOf: Int,
    onClick: (() -> Unit)?,
) {
    Rating(
        modifier = modifier.height(12.dp),
        stars = stars,
        outOf = outOf,
        onClick = onClick,
    )
}

@Composable
internal fun Rating(
    modifier: Modifier = Modifier,
    stars: Int,
    outOf: Int,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = modifier.clickable(onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Draws one star for each unit of outOf, so an outOf of zero or less gives an empty row.
        repeat(outOf) { idx ->
            run {
                // A star is filled when its 1-based position is within stars. For example, stars=3
                // and outOf=5 fills the first three stars and greys the last two. A stars value
                // above outOf fills all of them, and zero or less fills none.
                Star(
                    fill = (idx + 1) <= stars,
                )
                // Spacers go only between stars, so five stars get four 1dp gaps.
                if ((idx + 1) != outOf) {
                    Spacer(
                        modifier = Modifier.width(1.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun Star(modifier: Modifier = Modifier, fill: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.moloco_star),
        contentDescription = "rating star",
        modifier = modifier,
        tint = if (fill) StarFillColor else StarNonFillColor,
    )
}

/**
 * Tint for filled stars, while StarNonFillColor below tints the rest.
 */
private val StarFillColor = Color(0xFFFFC700)
private val StarNonFillColor = Color(0xFFD9D9D9)

@Composable
@Preview
private fun StarPreview() {
    MaterialTheme {
        // Previews a full 5 of 5 rating with no click handler.
        RatingMedium(stars = 5, outOf = 5, onClick = null)
    }
}

@Composable
@Preview
internal fun SpacerS() {
    Spacer(
        modifier = Modifier
            .height(80.dp) // 80dp tall spacer
    )
}
