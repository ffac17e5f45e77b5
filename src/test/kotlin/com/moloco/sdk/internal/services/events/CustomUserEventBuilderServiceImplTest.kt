/*
 * Builds a click interaction with a fixed screen, a fixed user id and the real proto encoder, then
 * reads back the query parameter the builder adds to a URL. The shared config changes between
 * calls, so the checks form a sequence: reporting off, reporting on without user tracking, and
 * then on with it.
 */
package com.moloco.sdk.internal.services.events

import android.net.Uri
import com.moloco.sdk.UserIntent.UserAdInteractionExt
import com.moloco.sdk.internal.services.ScreenInfo
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.proto.ProtoEncoderServiceImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomUserEventBuilderServiceImplTest {
    private val config = CustomUserEventConfigServiceImpl()
    private val builder = CustomUserEventBuilderServiceImpl(
        config,
        object : ScreenInfoService {
            // Fixed screen values; the 640 here is what the encoded screen height reports below.
            override fun invoke() = ScreenInfo(720, 360f, 1280, 640f, 2f, 320, 320f, 320f)
        },
        object : UserTrackerService {
            override suspend fun userId() = "user-1"
        },
        ProtoEncoderServiceImpl(),
    )
    /**
     * Click point, view origin, view size and one skip button, as read back below: x 10, view y
     * 100, height 50.
     */
    private val click = UserInteraction.Click(
        UserInteraction.Position(10f, 20f),
        UserInteraction.Position(0f, 100f),
        UserInteraction.Size(320f, 50f),
        listOf(UserInteraction.Button(UserInteraction.Button.ButtonType.SKIP_DEC, UserInteraction.Position(300f, 5f), UserInteraction.Size(30f, 30f))),
    )

    @Test
    fun addsTheClickAsAQueryParameterOnlyWhileReportingIsEnabled() = runBlocking {
        val url = "https://track.example/click?a=1"
        // Before configure, reporting is off and the URL comes back unchanged.
        assertEquals(url, builder.userAdInteractionExtAsQueryParameter(5L, click, url))

        config.configure(eventCollectionEnabled = true, userTrackingEnabled = false, appForegroundUrl = "", appBackgroundUrl = "")
        // The existing a=1 parameter survives, and the ext parameter is added beside it.
        val withExt = Uri.parse(builder.userAdInteractionExtAsQueryParameter(5L, click, url))
        assertEquals("1", withExt.getQueryParameter("a"))
        // The value is URL-safe Base64 of the encoded protobuf message, parsed back here.
        val ext = UserAdInteractionExt.parseFrom(Base64.getUrlDecoder().decode(withExt.getQueryParameter(QUERY_PARAMETER_NAME)))
        assertEquals(5L, ext.timestamp)
        assertEquals(UserAdInteractionExt.EventType.CLICK, ext.eventType)
        assertEquals(10f, ext.clickPosition.x)
        assertEquals(100f, ext.viewPosition.y)
        assertEquals(50f, ext.viewSize.h)
        // The screen height comes from ScreenInfo, not from the click.
        assertEquals(640f, ext.screenSize.h)
        // SKIP_DEC maps to the proto's DEC_SKIP.
        assertEquals(UserAdInteractionExt.Button.Type.DEC_SKIP, ext.buttonsList.single().type)
        // With user tracking off, no user id is written.
        assertEquals("", ext.userId)

        config.configure(eventCollectionEnabled = true, userTrackingEnabled = true, appForegroundUrl = "", appBackgroundUrl = "")
        val tracked = Uri.parse(builder.userAdInteractionExtAsQueryParameter(5L, click, url)).getQueryParameter(QUERY_PARAMETER_NAME)
        // Turning tracking on adds the id from UserTrackerService.
        assertEquals("user-1", UserAdInteractionExt.parseFrom(Base64.getUrlDecoder().decode(tracked)).userId)
    }
}
