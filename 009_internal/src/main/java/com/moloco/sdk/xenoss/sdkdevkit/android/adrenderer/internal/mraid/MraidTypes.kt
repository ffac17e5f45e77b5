/*
 * Defines what passes between the container and mraid.js: commands parsed from the page, and the
 * metrics, view states and placement types sent back.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import android.graphics.Rect

/**
 * What the ad's mraid.js asks of the container.
 */
internal sealed class MraidJsCommand(val name: String) {
    /**
     * name is the string the command arrives under, and sendMraidError passes it back to the page.
     */
    object Close : MraidJsCommand("close")
    class Open(val url: String) : MraidJsCommand("open")
    class Expand(val url: String?) : MraidJsCommand("expand")
    object Resize : MraidJsCommand("resize")
    class PlayVideo(val url: String) : MraidJsCommand("playVideo")
    class UseCustomClose(val useCustomClose: Boolean) : MraidJsCommand("useCustomClose")

    /**
     * [forceOrientation] is "portrait", "landscape" or "none".
     */
    class SetOrientationProperties(val allowOrientationChange: Boolean, val forceOrientation: String) :
        MraidJsCommand("setOrientationProperties")

    /** A command the container does not know. */
    class Unknown(name: String) : MraidJsCommand(name)
}

/**
 * Sizes and positions (in dp) that mraid.js reports to the ad.
 */
internal class MraidScreenMetrics(
    val screenSize: Rect,
    val maxSize: Rect,
    val currentPosition: Rect,
    val defaultPosition: Rect,
)

/**
 * value is the exact string sendMraidViewState hands to the page's setState.
 */
internal enum class MraidViewState(val value: String) {
    Loading("loading"),
    Default("default"),
    Expanded("expanded"),
    Resized("resized"),
    Hidden("hidden"),
}

/**
 * value is the exact string sendMraidPlacementType hands to the page's setPlacementType.
 */
internal enum class MraidPlacementType(val value: String) {
    Inline("inline"),
    Interstitial("interstitial"),
}
