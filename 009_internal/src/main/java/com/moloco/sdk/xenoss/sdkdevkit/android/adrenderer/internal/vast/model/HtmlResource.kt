/*
 * Wraps an HTML resource as a single non-null string.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

internal class HtmlResource(val resource: String)
