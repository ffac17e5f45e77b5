/*
 * Checks three things: telling the creative type from markup, putting MRAID JavaScript into HTML,
 * and parsing the commands that the MRAID script sends to native code.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.creativeTypeOf
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MraidBridgeTest {

    @Test
    fun markupKindAndMraidJsInjection() {
        // Leading whitespace and an XML prolog before the VAST root still give VAST.
        assertEquals(CreativeType.VAST, creativeTypeOf("  <?xml version=\"1.0\"?>\n<VAST version=\"4.0\"></VAST>"))
        assertEquals(CreativeType.MRAID, creativeTypeOf("<html><script src=\"mraid.js\"></script></html>"))
        assertEquals(CreativeType.STATIC, creativeTypeOf("<div>ad</div>"))

        // An existing mraid.js script tag is swapped for an inline script holding the given code.
        assertEquals("<html><head><script>JS</script></head></html>", injectMraidJs("<html><head><script src='mraid.js'></script></head></html>", "JS"))
        // Without that tag, the script goes right after the head opening tag, and that tag keeps
        // its attributes.
        assertEquals("<html><head x=1><script>JS</script><title/></head></html>", injectMraidJs("<html><head x=1><title/></head></html>", "JS"))
        // Without a head, the script is put in front of the markup, and a "$1" in the script stays
        // as written instead of acting as a replacement group.
        assertEquals("<script>\$1 JS</script><div/>", injectMraidJs("<div/>", "\$1 JS"))
    }

    @Test
    fun commandsFromMraidJs() {
        assertEquals("https://a.example", (parseMraidJsCommand("open", """{"url":"https://a.example"}""") as MraidJsCommand.Open).url)
        val orientation = parseMraidJsCommand("setOrientationProperties", """{"allowOrientationChange":false,"forceOrientation":"landscape"}""")
            as MraidJsCommand.SetOrientationProperties
        assertEquals(false, orientation.allowOrientationChange)
        assertEquals("landscape", orientation.forceOrientation)
        // Close needs no parameters, so params that are not JSON still yield it; an unknown
        // command name yields Unknown.
        assertEquals(MraidJsCommand.Close, parseMraidJsCommand("close", "not json"))
        assertTrue(parseMraidJsCommand("storePicture", "{}") is MraidJsCommand.Unknown)
    }
}
