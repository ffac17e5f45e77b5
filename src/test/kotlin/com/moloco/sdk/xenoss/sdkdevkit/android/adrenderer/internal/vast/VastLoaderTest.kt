/*
 * Tests three parts of VAST handling: parsing an inline document, resolving a chain of wrappers
 * into one playable ad through loadVast, and picking a media file for a screen width. A recording
 * VastTracker and a MediaCacheRepository that notes each URL and returns a fixed file show which
 * trackers fire and which media is fetched. Wrapper documents come from a map.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import androidx.test.core.app.ApplicationProvider
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.MediaCacheRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.AdChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.CreativeChild
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.MediaFile
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.Offset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.Ad
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastLoaderTest {
    private val inline = File("example/markup/vast-inline.xml").readText().replace("{{server}}", "https://s.example")
    private val tracked = mutableListOf<String>()
    private val tracker = object : VastTracker {
        override fun track(urls: List<String>, error: VastError?, contentPlayHead: Int?, assetUri: String?) {
            // Each URL is recorded after macro substitution, so an error URL is stored with its
            // error code filled in.
            urls.forEach { tracked += substituteMacroses(it, error?.value, contentPlayHead, assetUri, "1") }
        }

        override fun trackClick(
            urls: List<String>, error: VastError?, contentPlayHead: Int?, assetUri: String?,
            renderedButtons: List<CustomUserEventBuilderService.UserInteraction.Button>,
            customUserEventBuilderService: CustomUserEventBuilderService,
            lastClickPosition: CustomUserEventBuilderService.UserInteraction.Position,
        ) = track(urls, error, contentPlayHead, assetUri)
    }
    private val cached = mutableListOf<String>()
    private val cache = object : MediaCacheRepository {
        override suspend fun getMediaFile(url: String): MediaCacheRepository.Result {
            cached += url
            return MediaCacheRepository.Result.File(File("/cache/clip.mp4"))
        }

        override fun tryCleanup() {}
    }

    /**
     * Wrapper n points at the next document and carries its own impression, error, complete and
     * click trackers on host wn, so the merged lists can be counted.
     */
    private fun wrapper(next: String, n: Int) = """
        <VAST version="3.0"><Ad><Wrapper><VASTAdTagURI>$next</VASTAdTagURI>
        <Impression>https://w$n.example/imp</Impression><Error>https://w$n.example/err?c=[ERRORCODE]</Error>
        <Creatives><Creative><Linear><TrackingEvents><Tracking event="complete">https://w$n.example/complete</Tracking>
        </TrackingEvents><VideoClicks><ClickTracking>https://w$n.example/click</ClickTracking></VideoClicks></Linear></Creative></Creatives>
        </Wrapper></Ad></VAST>"""

    private fun load(xml: String, documents: Map<String, String>): Result<Ad, VastError> = runBlocking {
        // The map acts as the document fetcher; a URL missing from it gives null.
        loadVast(xml, ApplicationProvider.getApplicationContext(), null, cache, { documents[it] }, tracker)
    }

    @Test
    fun parsesTheInlineParts() {
        val inLine = (parseVast(inline).ads.single().child as AdChild.InLine).inline
        val linear = (inLine.creatives[0].child as CreativeChild.Linear).linear
        assertEquals(3000L, linear.durationMillis)
        assertEquals(2000L, (linear.skipOffset as Offset.Time).millis)
        assertEquals(listOf("video/mp4", "video/ogg"), linear.mediaFiles.map { it.type })
        assertEquals(1000L, (linear.trackingList.single { it.event == "progress" }.offset as Offset.Time).millis)
        assertEquals("https://advertiser.example/landing", linear.videoClicks!!.clickThrough)
        val companion = (inLine.creatives[1].child as CreativeChild.Companions).companions.single()
        assertEquals("https://s.example/media/endcard.png", (companion.resources.single() as VastResource.Static).resource.resource)
        assertEquals(25, (parseOffset("25%") as Offset.Percents).percents)
        // Worked example: 1 h is 3,600,000 ms, 2 min is 120,000, 3 s is 3,000, plus 450, giving
        // 3,723,450.
        assertEquals(3_723_450L, parseTimeMillis("01:02:03.450"))
        // A percentage above 100 is rejected with null, and markup that is not VAST makes
        // parseVast throw.
        assertNull(parseOffset("150%"))
        assertTrue(runCatching { parseVast("<html/>") }.isFailure)
    }

    @Test
    fun followsWrappersMergingTheirTrackersUpToTheDepthLimit() {
        // Entry n serves wrapper n+1, and the last entry serves the inline ad. Together with the
        // root wrapper 1, that makes MAX_WRAPPER_DEPTH wrappers plus the inline ad, so every
        // merged list below holds MAX_WRAPPER_DEPTH + 1 URLs.
        val chain = (1..MAX_WRAPPER_DEPTH).associate { n ->
            "https://w$n.example/vast" to if (n == MAX_WRAPPER_DEPTH) inline else wrapper("https://w${n + 1}.example/vast", n + 1)
        }
        val ad = (load(wrapper("https://w1.example/vast", 1), chain) as Result.Success).value
        assertEquals(MAX_WRAPPER_DEPTH + 1, ad.impressionTracking.size)
        assertEquals(MAX_WRAPPER_DEPTH + 1, ad.linear.tracking.complete!!.size)
        assertEquals(MAX_WRAPPER_DEPTH + 1, ad.linear.tracking.click!!.size)
        // Only the chosen media file is fetched through the cache, and the ad plays the cached
        // file by its file URI.
        assertEquals(listOf("https://s.example/media/clip.mp4"), cached)
        assertEquals("file:/cache/clip.mp4", ad.linear.localMediaResource)

        // Replacing the last entry with one more wrapper keeps the inline ad out of reach. Loading
        // then fails with WrapperLimitReached, and the outer wrapper's error URL is called with
        // code 302.
        val tooDeep = chain + ("https://w${MAX_WRAPPER_DEPTH}.example/vast" to wrapper("https://w9.example/vast", 9))
        assertEquals(VastError.WrapperLimitReached, (load(wrapper("https://w1.example/vast", 1), tooDeep) as Result.Failure).value)
        assertTrue(tracked.contains("https://w1.example/err?c=302"))
    }

    @Test
    fun choosesASupportedProgressiveFileClosestToTheScreenWidth() {
        // The URL spells out type, width, delivery and bitrate, so an assertion shows which file
        // was picked; height is always 100.
        fun file(type: String?, width: Int?, delivery: String? = "progressive", bitrate: Int? = null) =
            MediaFile("$type-$width-$delivery-$bitrate", delivery, type, width, 100, bitrate)
        val files = listOf(
            file("video/ogg", 720),
            file("video/mp4", 720, delivery = "streaming"),
            file("video/mp4", 320),
            file("video/mp4", 640, bitrate = 500),
            file("video/3gpp", 640, bitrate = 900),
        )
        // At width 720, neither the ogg file nor the streaming file is picked; of the two 640-wide
        // files, the one with bitrate 900 wins.
        assertEquals("video/3gpp-640-progressive-900", chooseMediaFile(files, 720)!!.url)
        // At width 300, the 320-wide file is the closest.
        assertEquals("video/mp4-320-progressive-null", chooseMediaFile(files, 300)!!.url)
        // With only the ogg file and the streaming file, no file qualifies and the result is null.
        assertNull(chooseMediaFile(files.take(2), 720))
    }
}
