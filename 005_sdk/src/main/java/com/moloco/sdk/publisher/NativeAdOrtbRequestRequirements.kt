/*
 * Declares the OpenRTB native request requirements that an ad exposes. A Requirements value pairs
 * a map of assets keyed by Int with a list of event trackers. Assets form a sealed hierarchy of
 * title, image, video and data kinds, and each one carries an id and a required flag.
 */
package com.moloco.sdk.publisher

/**
 * NativeAdOrtbRequestRequirements presents requirements for OpenRTB®
 */
public interface NativeAdOrtbRequestRequirements {
    public class Requirements(
        public val assets: Map<Int, Asset>,
        public val eventTrackers: List<EventTracker>,
    ) {
        /**
         * The private constructor means only the nested subclasses below can extend Asset.
         */
        public sealed class Asset private constructor(public val id: Int, public val required: Boolean) {
            public class Title(id: Int, required: Boolean, public val length: Int) : Asset(id, required)

            public class Image(id: Int, required: Boolean, public val type: Int?) : Asset(id, required) {
                public companion object {
                    public const val TypeMolocoThumbnail: Int = 501 // A moloco custom image type, specifically for rendering this image as a thumbnail icon.
                }
            }

            public class Video(id: Int, required: Boolean) : Asset(id, required)

            public class Data(id: Int, required: Boolean, public val type: Int, public val len: Int?) : Asset(id, required)
        }

        public class EventTracker(public val eventType: Int, public val methodTypes: List<Int>)
    }

    public val nativeAdOrtbRequestRequirements: Requirements
}
