package com.moloco.sdk.internal.publisher.nativead.ui.templates

/**
 * Base data class representing common native ad fields.
 *
 * Template-specific data classes can extend this class to include additional fields.
 *
 * @param title The title of the native ad.
 * @param sponsored The sponsored text of the native ad.
 * @param icon The icon of the native ad.
 * @param rating The star rating data of the native ad.
 * @param cta The call-to-action data of the native ad.
 * @param privacyOnClick Click listener for the privacy icon.
 * @param mainLinkOnClick Click listener for the main UI.
 */
open class NativeTemplateBaseData(
    val title: TextField,
    val sponsored: TextField?,
    val icon: Image,
    val rating: Rating?,
    val cta: CTA,
    val privacyOnClick: (() -> Unit)?,
    val mainLinkOnClick: (() -> Unit)?
) {
    /**
     * A null onClick means no click handler is attached to this text.
     */
    class TextField(val text: String, val onClick: (() -> Unit)?)

    class Image(val uri: String, val onClick: (() -> Unit)?)

    /**
     * stars is a Float on the scale set by outOf, so fractional values such as 4.5 of 5 fit.
     */
    class Rating(val stars: Float, val outOf: Int, val onClick: (() -> Unit)?)

    /**
     * Unlike the other elements, onClick is not nullable: a CTA always has a handler.
     */
    class CTA(val text: String, val onClick: () -> Unit)
}

/**
 * Sample data for the templates' previews.
 */
internal val previewBaseData = NativeTemplateBaseData(
    title = NativeTemplateBaseData.TextField("Sample Game Title", null),
    sponsored = NativeTemplateBaseData.TextField("Sample Studio", null),
    icon = NativeTemplateBaseData.Image("", null),
    rating = NativeTemplateBaseData.Rating(4f, 5, null),
    cta = NativeTemplateBaseData.CTA("Download Now") {},
    privacyOnClick = null,
    mainLinkOnClick = null,
)
