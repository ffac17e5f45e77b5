/*
 * Holds the data a VAST ad needs at render time, already resolved from the parsed model: chosen,
 * downloaded media, and tracker URL lists merged across the wrapper chain. PreparedVastResource
 * and its handler carry a companion or icon once prepareVastResource has made it ready. The
 * interfaces let other code work with click-through and the privacy icon without knowing the ad.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.BaseWebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Position
import kotlinx.coroutines.flow.StateFlow

/**
 * A VAST ad ready to render: the video (a local file), its companion and end card, and every
 * tracker of the wrapper chain merged.
 */
internal class Ad(
    val linear: Linear,
    val companion: Companion?,
    val dec: DEC?,
    val impressionTracking: List<String>,
    val errorTracking: List<String>,
)

/**
 * @property localMediaResource the chosen media file, downloaded.
 * @property skipOffsetMillis null: not skippable.
 */
internal class Linear(
    val localMediaResource: String,
    val networkMediaResource: String,
    val durationMillis: Long?,
    val skipOffsetMillis: Long?,
    val clickThroughUrl: String?,
    val tracking: LinearTracking,
    val icon: Icon?,
)

/**
 * Unlike Icon, a companion always has a pixel size, which is passed on when the resource is
 * prepared.
 */
internal class Companion(
    val resource: VastResource,
    val widthPx: Int,
    val heightPx: Int,
    val clickThroughUrl: String?,
    val clickTracking: List<String>,
    val creativeViewTracking: List<String>,
)

internal class Icon(
    val resource: VastResource,
    val widthPx: Int?,
    val heightPx: Int?,
    val clickThroughUrl: String?,
    val clickTracking: List<String>,
    val viewTracking: List<String>,
)

/**
 * One list of tracker URLs for each VAST tracking event. Progress entries also carry the offset at
 * which they fire.
 */
internal class LinearTracking(
    val click: List<String>?,
    val creativeView: List<String>?,
    val start: List<String>?,
    val firstQuartile: List<String>?,
    val midpoint: List<String>?,
    val thirdQuartile: List<String>?,
    val complete: List<String>?,
    val mute: List<String>?,
    val unMute: List<String>?,
    val pause: List<String>?,
    val resume: List<String>?,
    val rewind: List<String>?,
    val skip: List<String>?,
    val closeLinear: List<String>?,
    val progress: List<LinearProgressTracking>?,
)

/**
 * offset is either a time in milliseconds or a percentage of the duration.
 */
internal class LinearProgressTracking(val url: String, val offset: Offset)

sealed class PlaybackProgress {
    object Finished : PlaybackProgress()
    /**
     * Both values are in milliseconds, so a Percents offset can be measured against the total.
     */
    class Position(val currentPositionMillis: Long, val totalDurationMillis: Long) : PlaybackProgress()
    object NotAvailable : PlaybackProgress()
}

/**
 * Holds a value without value equality, so that setting the same value again is a new value for
 * Compose (e.g. a second seek to 0).
 */
class ValueWrapper<T>(val value: T)

/**
 * A VAST resource made ready to show: an image, or a web view with the HTML loaded.
 */
sealed class PreparedVastResource {
    /**
     * imageUri is the StaticResource text as parsed, with the size given to prepareVastResource.
     */
    class Image(val imageUri: String, val widthPx: Int, val heightPx: Int) : PreparedVastResource()
    /**
     * The web view already has the resource loaded and its client attached.
     */
    class Html(val webView: BaseWebView, val widthPx: Int, val heightPx: Int) : PreparedVastResource()
}

/**
 * destroy frees the web view and its collectors for Html; for Image it does nothing.
 */
internal interface PreparedVastResourceHandler : Destroyable {
    val resource: PreparedVastResource
}

/**
 * An ad part that can be clicked through to the advertiser.
 */
interface AdPartClickThrough {
    /**
     * When false, onClickThrough has no URL to open.
     */
    val hasClickThrough: Boolean
    /**
     * position is where the user touched.
     */
    fun onClickThrough(position: Position)
}

/**
 * The ad's privacy icon (the VAST AdChoices icon).
 */
interface VastPrivacyIcon : Destroyable {
    /**
     * Null until the icon is ready to show.
     */
    val vastPrivacyIcon: StateFlow<PreparedVastResource?>
    fun onVastPrivacyIconClick()
    fun onVastPrivacyIconDisplayed()
}
