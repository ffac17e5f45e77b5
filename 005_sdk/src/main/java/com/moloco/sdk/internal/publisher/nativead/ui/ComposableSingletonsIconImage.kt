/*
 * Holds one composable lambda that stacks the small and medium icon images, both given the same
 * image URI, in a column from the top-left. The lambda is stored once on a singleton object.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

internal object ComposableSingletonsIconImage {
    // Shows the small and the medium icon image stacked in a column.
    internal val `lambda-1`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            IconImageSmall(imageUri = "https://images.unsplash.com/photo-1526547541286-73a7aaa08f2a?ixlib=rb-4.0.3&ixid=M3wxMjA3fDB8MHxleHBsb3JlLWZlZWR8Mnx8fGVufDB8fHx8fA%3D%3D&w=1000&q=80", onClick = {})
            // The small icon gets an empty click lambda, but this one gets null for onClick.
            IconImageMedium(imageUri = "https://images.unsplash.com/photo-1526547541286-73a7aaa08f2a?ixlib=rb-4.0.3&ixid=M3wxMjA3fDB8MHxleHBsb3JlLWZlZWR8Mnx8fGVufDB8fHx8fA%3D%3D&w=1000&q=80", onClick = null)
        }
    }
}
