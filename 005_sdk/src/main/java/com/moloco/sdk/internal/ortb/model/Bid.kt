/*
 * Models the parts of an OpenRTB bid response that the SDK reads, as kotlinx.serialization classes
 * decoded with OrtbJson. A response holds seats and each seat holds bids. A bid carries markup, a
 * price, a billing URL and an ext with player layout and SDK event URLs. Player describes each
 * on-screen control by padding, size, alignment and colors, and colors go through ColorSerializer.
 * A property without a default is required, so its absence fails decoding of the whole response.
 */
package com.moloco.sdk.internal.ortb.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * The OpenRTB bid response, with only what the SDK reads: the first bid of the first seat is the ad.
 */
@Serializable
internal class BidResponse(
    @SerialName("seatbid") val seatbid: List<SeatBid> = emptyList(),
)

/**
 * A missing bid array decodes as an empty list. AdLoad takes the first bid of the first seat, so
 * an empty first seat gives no bid even when later seats have some.
 */
@Serializable
internal class SeatBid(
    @SerialName("bid") val bid: List<Bid> = emptyList(),
)

/**
 * adm is the ad markup (VAST XML, HTML/MRAID or OpenRTB native JSON); burl is called, with the
 * price, once the ad shows.
 */
@Serializable
internal class Bid(
    @SerialName("adm") val adm: String,
    @SerialName("price") val price: Float = 0f,
    @SerialName("burl") val burl: String? = null,
    @SerialName("ext") val ext: BidExt? = null,
)

/**
 * Both parts are optional. A bid without ext has no player settings and no event URLs to call.
 */
@Serializable
internal class BidExt(
    @SerialName("player") val player: Player? = null,
    @SerialName("sdk_events") val sdkEvents: SdkEvents? = null,
)

/**
 * URLs called when the ad's show listener hears the event of the same name.
 */
@Serializable
internal class SdkEvents(
    @SerialName("on_ad_show_success") val onAdShowSuccess: String? = null,
    @SerialName("on_ad_show_failed") val onAdShowFailed: String? = null,
    @SerialName("on_ad_hidden") val onAdHidden: String? = null,
    @SerialName("on_ad_clicked") val onAdClicked: String? = null,
)

/**
 * How the ad's player and its controls look and behave.
 */
@Serializable
internal class Player(
    @SerialName("skip") val skip: SkipClose? = null,
    @SerialName("close") val close: SkipClose,
    @SerialName("progress_bar") val progressBar: ProgressBar? = null,
    @SerialName("mute") val mute: Mute,
    @SerialName("dec") val dec: Dec? = null,
    @SerialName("vast_privacy_icon") val vastPrivacyIcon: VastPrivacyIcon? = null,
    @SerialName("is_all_area_clickable") val isAllAreaClickable: Boolean = false,
    @SerialName("auto_store") val autoStore: AutoStore? = null,
    @SerialName("replay") val replay: Replay? = null,
    @SerialName("cta") val cta: Cta? = null,
)

/**
 * Shared by the skip control, the close control and the end-card close control. Every field except
 * backgroundColor is required.
 */
@Serializable
internal class SkipClose(
    @SerialName("delay_seconds") val delaySeconds: UInt,
    @SerialName("padding") val padding: UInt,
    @SerialName("control_size") val controlSize: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
    @SerialName("foreground_color")
    @Serializable(with = ColorSerializer::class)
    val foregroundColor: Color,
    @SerialName("background_color")
    @Serializable(with = ColorSerializer::class)
    val backgroundColor: Color? = null,
)

/**
 * Has no size field. The bid sets only the bar's padding, placement and foreground color.
 */
@Serializable
internal class ProgressBar(
    @SerialName("padding") val padding: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
    @SerialName("foreground_color")
    @Serializable(with = ColorSerializer::class)
    val foregroundColor: Color,
)

/**
 * Unlike SkipClose, controlSize and backgroundColor may be absent here.
 */
@Serializable
internal class Mute(
    @SerialName("mute") val mute: Boolean,
    @SerialName("padding") val padding: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
    @SerialName("foreground_color")
    @Serializable(with = ColorSerializer::class)
    val foregroundColor: Color,
    @SerialName("control_size") val controlSize: UInt? = null,
    @SerialName("background_color")
    @Serializable(with = ColorSerializer::class)
    val backgroundColor: Color? = null,
)

/**
 * The default end card shown after the video; its close button appears after close.delaySeconds.
 */
@Serializable
internal class Dec(
    @SerialName("close") val close: SkipClose? = null,
    @SerialName("app_icon_url") val appIconUrl: String? = null,
    @SerialName("app_name") val appName: String? = null,
    @SerialName("cta") val cta: String? = null,
)

/**
 * The bid sets only where the privacy icon goes, with no colors or size.
 */
@Serializable
internal class VastPrivacyIcon(
    @SerialName("padding") val padding: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
)

/**
 * enabled: the store opens by itself at the end of the video; onSkip: also when it is skipped.
 */
@Serializable
internal class AutoStore(
    @SerialName("enabled") val enabled: Boolean,
    @SerialName("on_skip") val onSkip: Boolean = false,
)

/**
 * The text, the padding, both alignments and foregroundColor are required. backgroundColor and
 * imageUrl may be absent.
 */
@Serializable
internal class Cta(
    @SerialName("text") val text: String,
    @SerialName("padding") val padding: UInt,
    @SerialName("horizontal_alignment") val horizontalAlignment: HorizontalAlignment,
    @SerialName("vertical_alignment") val verticalAlignment: VerticalAlignment,
    @SerialName("foreground_color")
    @Serializable(with = ColorSerializer::class)
    val foregroundColor: Color,
    @SerialName("background_color")
    @Serializable(with = ColorSerializer::class)
    val backgroundColor: Color? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)

/**
 * Start and End are distinct values from Left and Right, as with Android's relative and absolute
 * gravity.
 */
@Serializable
internal enum class HorizontalAlignment {
    // SerialName sets the lower-case JSON spelling. No alignment property has a default, so an
    // unknown string cannot be coerced and fails decoding.
    @SerialName("start") Start,
    @SerialName("left") Left,
    @SerialName("center") Center,
    @SerialName("end") End,
    @SerialName("right") Right,
}

@Serializable
internal enum class VerticalAlignment {
    @SerialName("top") Top,
    @SerialName("center") Center,
    @SerialName("bottom") Bottom,
}

/**
 * Colors as "#RRGGBB" or "#AARRGGBB" strings.
 */
internal object ColorSerializer : KSerializer<Color> {
    /**
     * Declared as a string primitive, so the JSON value is a plain string rather than an object.
     */
    override val descriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)

    /**
     * parseColor throws IllegalArgumentException on an unrecognized string, which fails decoding
     * of the enclosing response.
     */
    override fun deserialize(decoder: Decoder): Color = Color(android.graphics.Color.parseColor(decoder.decodeString()))

    override fun serialize(encoder: Encoder, value: Color) {
        // Writes eight upper-case hex digits with alpha first, so encoding always produces the
        // #AARRGGBB form. For example, opaque red becomes #FFFF0000.
        encoder.encodeString("#%08X".format(value.toArgb()))
    }
}

/**
 * ignoreUnknownKeys lets responses carry fields these classes do not declare. coerceInputValues
 * turns a null, or an unknown enum value, into the property's default where one exists.
 */
internal val OrtbJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }
