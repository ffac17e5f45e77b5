/*
 * Drives one end-to-end run of the adapter from system properties. It opens a HostSession,
 * initializes the adapter, takes the app to the background and back, then loads and shows one
 * format while a PrintingListener records the callbacks, and finally destroys the adapter. Each
 * format branch waits for a load callback first and goes on to show or place the ad only when the
 * load succeeded. Fullscreen formats go through playFullscreen, which switches to playWebPage when
 * the ad's activity holds a WebPage. Native ads go through showNative, and native banners through
 * NativeBannerHost. Screenshots use the companion's screenshot, which the other hosts also call.
 */
package com.moloco.sdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.applovin.mediation.nativeAds.MaxNativeAd
import androidx.core.os.bundleOf
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.moloco.sdk.stubs.AdServerStandIn
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the host SDK's part under Robolectric. It starts the ad-server stand-in, points
 * the SDK at it, constructs the adapter as the host does and makes the host's calls for one format,
 * printing every listener callback and writing a PNG of the screen after a show.
 *
 * Inputs (system properties, see README.md): example.appId, example.format (banner, leader, mrec,
 * interstitial, rewarded, native), example.adUnit, example.template, example.adm (a file whose
 * content the stand-in returns as the bid's ad markup), example.consent, example.doNotSell, example.png.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * A blank value counts as unset, so -Dexample.format= with nothing after it falls back to the
     * default just as a missing property does.
     */
    private fun prop(name: String, default: String) = System.getProperty("example.$name")?.takeIf { it.isNotBlank() } ?: default

    /**
     * Runs as a JUnit test so that RobolectricTestRunner supplies the Android environment; it
     * asserts nothing and only prints what happens.
     */
    @Test
    fun run() {
        val appId = prop("appId", ExampleApp.APP_KEY)
        // Lowercased so that the when branches below also match "Banner" or "MREC". An unknown
        // format matches no branch, so the run only initializes, waits and destroys.
        val format = prop("format", "interstitial").lowercase()
        val template = prop("template", "medium")
        // The default unit depends on both format and template. For example, format native with
        // the default template medium resolves to native-video-unit.
        val adUnit = prop("adUnit", ExampleApp.defaultAdUnit(format, template))
        // Unlike the other inputs, this stays null when unset, which below selects the
        // example/markup directory and empty markup.
        val admFile = System.getProperty("example.adm")?.takeIf { it.isNotBlank() }?.let(::File)
        // The default path follows the format, for example target/example-rewarded.png.
        val png = File(prop("png", "target/example-$format.png"))

        // SDK logging is on only when example.logs is exactly "true".
        com.moloco.sdk.internal.MolocoLogger.logEnabled = System.getProperty("example.logs") == "true"
        HostSession(admFile?.absoluteFile?.parentFile ?: File("example/markup"), admFile?.readText() ?: "", ::println).use { session ->
            val standIn = session.standIn
            val controller = session.controller
            val activity = session.activity
            val adapter = session.adapter
            println("getSdkVersion: ${adapter.sdkVersion}, getAdapterVersion: ${adapter.adapterVersion}")

            // Blocks on the main looper for up to 10 s of real time. A null status (no answer)
            // fails the check below just as a failure status does, and every format is skipped.
            val status = session.initialize(appId) { initializationStatus, message -> println("onCompletion($initializationStatus, $message)") }
            if (status == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                // The user leaves the app and comes back: the SDK's analytics see both.
                println("host: app goes to the background")
                // pause then stop, and later start then resume, keep the activity lifecycle order.
                // The looper runs between the two so that the change can be seen before the app
                // returns.
                controller.pause().stop()
                runMainLooperFor(1_500)
                println("host: app comes back to the foreground")
                controller.start().resume()
                runMainLooperFor(500)
                // The user's privacy choices, which the host hands over with each load (unset: null).
                val consent = prop("consent", "").toBooleanStrictOrNull()
                // toBooleanStrictOrNull accepts only exactly "true" or "false". An empty or
                // misspelled value becomes null, which is passed on as "no choice made".
                val doNotSell = prop("doNotSell", "").toBooleanStrictOrNull()
                // The template travels in the server parameters, while adUnit becomes the
                // third-party placement id returned by HostParameters.getThirdPartyAdPlacementId.
                val parameters = HostParameters(bundleOf("app_id" to appId, "template" to template), adUnit, consent, doNotSell)
                when (format) {
                    "banner", "leader", "mrec" -> {
                        val listener = PrintingListener(MaxAdViewAdapterListener::class.java)
                        // In this branch any format other than leader or mrec, which leaves only
                        // banner, maps to MaxAdFormat.BANNER.
                        val maxFormat = when (format) {
                            "leader" -> MaxAdFormat.LEADER
                            "mrec" -> MaxAdFormat.MREC
                            else -> MaxAdFormat.BANNER
                        }
                        adapter.loadAdViewAd(parameters, maxFormat, activity, listener.listener)
                        // Waits for either outcome for up to the default 10 s of real time. On a
                        // timeout neither callback is recorded, the view lookup below yields null
                        // and the branch ends.
                        runMainLooperUntil { listener.has("onAdViewAdLoaded") || listener.has("onAdViewAdLoadFailed") }
                        (listener.arguments["onAdViewAdLoaded"]?.firstOrNull() as? View)?.let { view ->
                            val host = FullscreenHost()
                            println("host: places the banner")
                            val density = activity.resources.displayMetrics.density
                            // The sizes are in dp and are scaled by the density; with density 2.0
                            // a leader is placed at 1456 by 180 px and a banner at 640 by 100 px.
                            val (width, height) = if (maxFormat == MaxAdFormat.LEADER) 728 to 90 else 320 to 50
                            activity.container.addView(view, FrameLayout.LayoutParams((width * density).toInt(), (height * density).toInt()))
                            // FullscreenHost stepping also idles the other loopers, not just the
                            // main one, while waiting for the display callback.
                            host.runUntil { listener.has("onAdViewAdDisplayed") }
                            // An extra 300 ms of clock lets the content render before the
                            // screenshot.
                            host.runFor(300)
                            screenshot(activity.window.decorView, png)
                            // The user taps the ad: the HTML page opens its own link, a video is tapped.
                            val page = WebPage.find(view)
                            // When the view contains a WebPage, its own click reports whether
                            // anything was clicked. Without a page, the host taps the centre of
                            // the view and always waits for the click callback.
                            val tapped = page?.click() ?: run { host.tapView(view); true }
                            // runUntil gives up after 30 s of real time without throwing, so a
                            // missing click callback slows the run but does not stop it.
                            if (tapped) host.runUntil { listener.has("onAdViewAdClicked") }
                            println("host: removes the banner")
                            // Detaching the view is the step after which onAdViewAdHidden is
                            // awaited, for up to 5 s.
                            activity.container.removeView(view)
                            host.runUntil(5_000) { listener.has("onAdViewAdHidden") }
                        }
                    }
                    "interstitial" -> {
                        val listener = PrintingListener(MaxInterstitialAdapterListener::class.java)
                        adapter.loadInterstitialAd(parameters, activity, listener.listener)
                        // Fullscreen loads get 30 s of real time instead of the default 10 s. A
                        // load failure skips the show.
                        runMainLooperUntil(30_000) { listener.has("onInterstitialAdLoaded") || listener.has("onInterstitialAdLoadFailed") }
                        if (listener.has("onInterstitialAdLoaded")) {
                            // The same listener receives the show callbacks, so its
                            // onInterstitialAdHidden is what ends playFullscreen.
                            adapter.showInterstitialAd(parameters, activity, listener.listener)
                            playFullscreen(standIn, png) { listener.has("onInterstitialAdHidden") }
                        }
                    }
                    "rewarded" -> {
                        val listener = PrintingListener(MaxRewardedAdapterListener::class.java)
                        adapter.loadRewardedAd(parameters, activity, listener.listener)
                        runMainLooperUntil(30_000) { listener.has("onRewardedAdLoaded") || listener.has("onRewardedAdLoadFailed") }
                        if (listener.has("onRewardedAdLoaded")) {
                            adapter.showRewardedAd(parameters, activity, listener.listener)
                            // As with interstitials, onRewardedAdHidden on the shared listener
                            // ends playFullscreen.
                            playFullscreen(standIn, png) { listener.has("onRewardedAdHidden") }
                        }
                    }
                    "native" -> {
                        val listener = PrintingListener(MaxNativeAdAdapterListener::class.java)
                        adapter.loadNativeAd(parameters, activity, listener.listener)
                        val host = FullscreenHost()
                        // Unlike the other loads, the native load is awaited by stepping a
                        // FullscreenHost, which also idles every non-main looper.
                        host.runUntil { listener.has("onNativeAdLoaded") || listener.has("onNativeAdLoadFailed") }
                        (listener.arguments["onNativeAdLoaded"]?.firstOrNull() as? MaxNativeAd)?.let { showNative(host, activity, it, png, listener) }
                    }
                    "nativebanner" -> NativeBannerHost(activity, standIn, FullscreenHost(), png).run(adUnit)
                }
            }
            // Trackers go out in the background: give them time to reach the stand-in.
            runMainLooperFor(2_000)
            // Reached after every branch, including failed loads, unknown formats and a failed
            // initialization.
            adapter.onDestroy()
            println("onDestroy()")
            println("stand-in requests: ${standIn.requests.size}")
        }
    }

    /**
     * The user watches the fullscreen ad: a screenshot once the video plays, a tap on the video when
     * example.click is true, then, once the video is complete (its tracker reached the stand-in),
     * a tap on the close button as soon as it shows.
     */
    private fun playFullscreen(standIn: AdServerStandIn, png: File, hidden: () -> Boolean) {
        val host = FullscreenHost()
        // The show call only starts AdActivity by intent. FullscreenHost.step builds it, so this
        // waits until a step has done so.
        host.runUntil { host.activity != null }
        // Gives the new activity 100 ms of clock to lay out before its decor is searched for a web
        // page.
        host.runFor(100)
        val page = WebPage.find(host.activity?.window?.decorView)
        // A web page in the decor means an HTML or MRAID ad. Otherwise the ad is played as a
        // video, and its progress is followed through the tracker requests.
        if (page != null) return playWebPage(host, page, png, hidden)
        // A request path ending in /start marks the start of playback. hidden() also ends the
        // wait, so an ad that closes early does not wait out the 30 s.
        host.runUntil { standIn.requests.any { it.path.endsWith("/start") } || hidden() }
        host.runFor(200)
        host.screenshot(png)
        // Taps 160 dp right and 200 dp down from the top-left of the ad's screen.
        if (prop("click", "false") == "true") host.tap(160f, 200f)
        host.runUntil { standIn.requests.any { it.path.endsWith("/complete") } || hidden() }
        // tapButton returns false until an enabled Close button exists, so this keeps stepping
        // until the button appears and is tapped, or the ad is hidden.
        host.runUntil { hidden() || host.tapButton("Close") }
        // After the tap, waits up to 5 s for the hidden callback and ignores a timeout.
        host.runUntil(5_000) { hidden() }
    }

    /**
     * An HTML or MRAID fullscreen ad: an MRAID page waits for ready, opens its own link, then closes
     * itself; a plain HTML page follows its own link, then the user taps the close button once it shows.
     */
    private fun playWebPage(host: FullscreenHost, page: WebPage, png: File, hidden: () -> Boolean) {
        // 300 ms of clock lets the page render before the screenshot.
        host.runFor(300)
        host.screenshot(png)
        if (page.isMraid) {
            // Waits up to 30 s of real time until the page reports that MRAID is ready.
            host.runUntil { page.isMraidReady }
            println("page: mraid is ready")
            page.click()
            // 500 ms of steps lets the link the page opened arrive as an ACTION_VIEW intent, which
            // the host records in openedLinks.
            host.runFor(500)
            // The page closes itself through MRAID, so no Close button is tapped on this path.
            page.mraid("close")
        } else {
            page.click()
            host.runUntil { hidden() || host.tapButton("Close") }
        }
        host.runUntil(5_000) { hidden() }
    }

    /**
     * The host renders the native ad as MAX does (its fields in the app's own views, the media view
     * as given), lets the adapter prepare the views for interaction, and the user taps the title.
     */
    private fun showNative(
        host: FullscreenHost,
        activity: HostActivity,
        ad: MaxNativeAd,
        png: File,
        listener: PrintingListener<MaxNativeAdAdapterListener>,
    ) {
        // Logs every field, so a missing asset shows up as null.
        println("MaxNativeAd: title=${ad.title}, body=${ad.body}, callToAction=${ad.callToAction}, advertiser=${ad.advertiser}, " +
            "icon=${ad.icon?.uri}, starRating=${ad.starRating}, mediaView=${ad.mediaView?.javaClass?.simpleName}")
        // The title is kept in a variable because it is both the one view registered as clickable
        // and the view tapped below.
        val title = TextView(activity).apply { text = ad.title }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(TextView(activity).apply { text = ad.body })
            // The media view is optional; when present it spans the full width, and with density
            // 2.0 it is 360 px tall.
            ad.mediaView?.let { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (180 * resources.displayMetrics.density).toInt())) }
            addView(TextView(activity).apply { text = ad.callToAction })
        }
        activity.container.addView(layout)
        // Registered after the layout has been attached to the container, with only the title as
        // clickable and the layout as the container.
        ad.prepareForInteraction(listOf(title), layout)
        host.runFor(500)
        screenshot(activity.window.decorView, png)
        // Tapping the title, the one registered clickable view, is the click that the 5 s wait
        // below looks for.
        host.tapView(title)
        host.runUntil(5_000) { listener.has("onNativeAdClicked") }
    }

    /**
     * Kept in the companion so that FullscreenHost and NativeBannerHost can take screenshots
     * without an ExampleHost instance.
     */
    companion object {
        /** Draws [view] into a PNG file. */
        fun screenshot(view: View, file: File) {
            // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects
            // zero dimensions, so nothing is written.
            if (view.width == 0 || view.height == 0) return
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                // An ARGB_8888 bitmap starts fully transparent; white is painted first so that
                // areas the view leaves undrawn come out white.
                drawColor(Color.WHITE)
                view.draw(this)
            }
            // Creates missing parent directories such as target/. absoluteFile gives a parent even
            // for a bare file name.
            file.absoluteFile.parentFile?.mkdirs()
            // The quality of 100 is ignored for PNG, which is lossless. use closes the stream even
            // if compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.path}")
        }
    }
}
