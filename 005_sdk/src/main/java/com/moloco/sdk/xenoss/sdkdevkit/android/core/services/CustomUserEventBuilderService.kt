/*
 * Declares how renderer events become query-parameter data on URLs. A caller describes a click, a
 * move to the background or a return to the foreground as a UserInteraction, then passes it with a
 * timestamp and the URL to extend. Clicks carry their positions and sizes in dp, together with the
 * buttons on screen at the time.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

/**
 * Builds the user-interaction data that click and tracking URLs carry.
 */
interface CustomUserEventBuilderService {
    /**
     * [url] with the interaction data of [userInteraction], which happened at [timestamp], added as
     * a query parameter; [url] unchanged when event reporting is off.
     */
    suspend fun userAdInteractionExtAsQueryParameter(
        timestamp: Long,
        userInteraction: UserInteraction,
        url: String,
    ): String

    /**
     * Sealed, so a builder can handle every kind of interaction in an exhaustive when.
     */
    sealed class UserInteraction {
        /**
         * A click at [position], in a view at [viewPosition] of [viewSize] (all in dp), while
         * [renderedButtons] were on screen.
         */
        class Click(
            val position: Position,
            val viewPosition: Position? = null,
            val viewSize: Size? = null,
            val renderedButtons: List<Button> = emptyList(),
        ) : UserInteraction()

        /** The app went to the background. */
        object AppBackground : UserInteraction()

        /** The app came back to the foreground; it went to the background at [backgroundTimestamp]. */
        class AppForeground(val backgroundTimestamp: Long) : UserInteraction()

        /**
         * Top-left corner in dp; together with a Size it gives a rectangle on screen.
         */
        data class Position(val topLeftXDp: Float, val topLeftYDp: Float)

        data class Size(val widthDp: Float, val heightDp: Float)

        /**
         * A button's type with its own rectangle, so a click position can be matched against the
         * rendered buttons.
         */
        data class Button(val buttonType: ButtonType, val position: Position, val size: Size) {
            enum class ButtonType { NONE, CLOSE, SKIP, SKIP_DEC, MUTE, UNMUTE, CTA, REPLAY }
        }
    }
}
