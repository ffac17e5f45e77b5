/*
 * The public banner base: a FrameLayout that loads and can be destroyed, with the show listener
 * and displayed state left for subclasses to implement.
 */
package com.moloco.sdk.publisher

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.flow.StateFlow

/**
 * A banner: the View that the app places; it shows the ad once loaded.
 */
public abstract class Banner(context: Context) : FrameLayout(context), AdLoad, Destroyable {
    /**
     * BannerImpl wraps each value assigned here for tracking.
     */
    public abstract var adShowListener: BannerAdShowListener?

    /**
     * True while the banner is displayed.
     */
    public abstract val isViewShown: StateFlow<Boolean>
}
