/*
 * Checks that a native ad response in JSON is parsed into typed assets, tracker lists and links,
 * and that other input gives null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeOrtbResponseTest {

    @Test
    fun assetsByIdTrackersAndLinks() {
        val response = parseNativeOrtbResponse(
            """{"assets":[
                {"id":4,"title":{"text":"T"},"link":{"url":"https://title.example","clicktrackers":["https://t.example/title-click"]}},
                {"id":1,"img":{"url":"https://i.example/main.png","w":640}},
                {"id":6,"data":{"type":2,"value":"D"}},
                {"id":9,"data":{}}],
              "link":{"url":"https://ad.example","clicktrackers":["https://t.example/click"]},
              "eventtrackers":[{"event":1,"method":1,"url":"https://t.example/imp"},{"event":1,"method":2,"url":"https://t.example/js"},
                               {"event":2,"method":1,"url":"https://t.example/viewable"}],
              "imptrackers":["https://t.example/legacy-imp"]}""",
        )!!
        // A title's link comes from the link object inside its own asset.
        assertEquals("https://title.example", response.titles.single { it.id == 4 }.link)
        assertEquals(640, response.images.single().width)
        // An image without h gets a null height.
        assertNull(response.images.single().height)
        // The asset whose data object is empty is left out, so only id 6 remains.
        assertEquals(listOf(6), response.data.map { it.id })
        // Only the eventtracker with event 1 and method 1 is kept, followed by the legacy
        // imptrackers entry.
        assertEquals(listOf("https://t.example/imp", "https://t.example/legacy-imp"), response.impressionTrackers)
        // The click trackers of an asset's own link are keyed by that asset's id.
        assertEquals(listOf("https://t.example/title-click"), response.assetClickTrackers[4])
        assertEquals("https://ad.example", response.link)
        assertNull(response.privacyUrl)
        assertNull(parseNativeOrtbResponse("<VAST/>"))
        // Markup that is not JSON gives null, and so does JSON whose fields sit under a native
        // key.
        assertNull(parseNativeOrtbResponse("""{"native":{"ver":"1.2"}}"""))
    }
}
