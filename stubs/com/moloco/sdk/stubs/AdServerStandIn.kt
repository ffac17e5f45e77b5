/*
 * STAND-IN: the ad service's servers (SDK init, init tracking, bid, tracking URLs, media files),
 * which can't be had here. A plain local HTTP server on 127.0.0.1 that answers from its inputs:
 * the apps and ad units it is configured with, and the ad markup it is given for bids. The example
 * host and the tests point the SDK at it through the `moloco.sdk.server` system property.
 */
package com.moloco.sdk.stubs

import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.UserIntent.UserAdInteractionExt
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AdServerStandIn(
    private val apps: List<App>,
    /** The bid's ad markup; "{{server}}" in it becomes this server's URL. */
    var markup: String = "",
    /** Where /media/<name> files are read from. */
    private val mediaDir: File? = null,
    private val log: (String) -> Unit = {},
) : AutoCloseable {

    class App(
        val appKey: String,
        val appId: String,
        val adUnits: List<AdUnit>,
        val verifyBannerVisible: Boolean = false,
        val eventCollectionEnabled: Boolean = true,
    )

    class AdUnit(
        val id: String,
        val type: SDKInitResponse.AdUnit.InventoryType,
        val nativeType: SDKInitResponse.AdUnit.Native.Type? = null,
    )

    /** A request as received: method, path, decoded query and body. */
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: String) {
        /** The user-interaction data the URL carries (user_ad_interaction_ext), decoded. */
        val interaction: UserAdInteractionExt? = query["user_ad_interaction_ext"]?.let {
            UserAdInteractionExt.parseFrom(Base64.getUrlDecoder().decode(it))
        }

        /** For a bid: the privacy fields it carries (regs.ext gdpr and ccpa, user.ext.consent). */
        private val privacy: String? = if (path != "/bid") null else runCatching {
            val bid = Json.parseToJsonElement(body).jsonObject
            val regs = bid["regs"]?.jsonObject?.get("ext")?.jsonObject
            "regs.ext gdpr=${regs?.get("gdpr")} ccpa=${regs?.get("ccpa")}, user.ext.consent=${bid["user"]?.jsonObject?.get("ext")?.jsonObject?.get("consent")}"
        }.getOrNull()

        override fun toString() = "$method $path" +
            (if (query.isEmpty()) "" else "?" + query.entries.joinToString("&")) +
            (interaction?.let { " [${it.toString().lines().filter { line -> !line.startsWith("#") }.joinToString(" ").trim()}]" } ?: "") +
            (privacy?.let { " [$it]" } ?: "")
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"

    private val _requests = mutableListOf<Request>()
    val requests: List<Request> get() = synchronized(_requests) { _requests.toList() }

    private val failures = mutableMapOf<String, Int>()

    /** The next [times] requests whose path starts with [pathPrefix] are answered 500. */
    fun failNext(pathPrefix: String, times: Int = 1) = synchronized(failures) { failures[pathPrefix] = times }

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()
        val request = Request(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestBody.readBytes().decodeToString())
        synchronized(_requests) { _requests += request }
        val failing = synchronized(failures) {
            failures.entries.firstOrNull { request.path.startsWith(it.key) && it.value > 0 }?.also { it.setValue(it.value - 1) } != null
        }
        log("stand-in: $request${if (failing) " -> 500" else ""}")
        when {
            failing -> exchange.respond(500, ByteArray(0))
            request.path.endsWith("/init") && request.query.containsKey("app_key") -> init(exchange, request)
            request.path == "/bid" -> bid(exchange, request)
            request.path.startsWith("/media/") -> media(exchange, request.path.removePrefix("/media/"))
            else -> exchange.respond(200, ByteArray(0))
        }
    }

    private fun init(exchange: HttpExchange, request: Request) {
        val app = apps.firstOrNull { it.appKey == request.query["app_key"] } ?: return exchange.respond(403, ByteArray(0))
        // The init response here is built only from the configured App, so its geo is always the
        // same city and country whatever the request carries, whereas the SDK's Geo is meant to
        // hold the user's location as the init response gives it.
        val response = SDKInitResponse.newBuilder()
            .setAppId(app.appId)
            .setPublisherId("publisher-${app.appId}")
            .setPlatformId("android")
            .setBidRequestEndpoint("$url/bid")
            .setVerifyBannerVisible(app.verifyBannerVisible)
            .setRegion(SDKInitResponse.Region.US)
            .setGeo(SDKInitResponse.Geo.newBuilder().setCity("Springfield").setCountryIso3Code("USA").setCountryIso2Code("US"))
            .setEventCollectionConfig(
                SDKInitResponse.EventCollectionConfig.newBuilder()
                    .setEventCollectionEnabled(app.eventCollectionEnabled)
                    .setUserTrackingEnabled(true)
                    .setAppForegroundTrackingUrl("$url/events/foreground")
                    .setAppBackgroundTrackingUrl("$url/events/background"),
            )
        app.adUnits.forEach { unit ->
            response.addAdUnits(
                SDKInitResponse.AdUnit.newBuilder().setId(unit.id).setName("unit ${unit.id}").setType(unit.type).apply {
                    unit.nativeType?.let { setNative(SDKInitResponse.AdUnit.Native.newBuilder().setType(it)) }
                },
            )
        }
        exchange.responseHeaders.add("Content-Type", "application/x-protobuf")
        exchange.respond(200, response.build().toByteArray())
    }

    private fun bid(exchange: HttpExchange, request: Request) {
        // Every bid request gets the same single bid at the fixed price 1.5 with the stored
        // markup, so the winning price the SDK puts in place of the auction price macro is always
        // 1.5 here; the request body is read only for the logged privacy fields and never shapes
        // the answer.
        val json = buildJsonObject {
            put("id", "bid-response")
            putJsonArray("seatbid") {
                addJsonObject {
                    putJsonArray("bid") {
                        addJsonObject {
                            put("id", "bid-1")
                            put("impid", "1")
                            put("price", 1.5)
                            put("adm", markup.replace("{{server}}", url))
                            put("burl", "$url/burl?price=\${AUCTION_PRICE}")
                            putJsonObject("ext") {
                                putJsonObject("sdk_events") {
                                    put("on_ad_show_success", "$url/sdk-events/show")
                                    put("on_ad_clicked", "$url/sdk-events/click")
                                    put("on_ad_hidden", "$url/sdk-events/hidden")
                                }
                            }
                        }
                    }
                }
            }
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.respond(200, json.toString().toByteArray())
    }

    private fun media(exchange: HttpExchange, name: String) {
        val file = mediaDir?.let { File(it, name) }?.takeIf { it.isFile } ?: return exchange.respond(404, ByteArray(0))
        // Markup files (e.g. a wrapper's VAST) get the same "{{server}}" substitution as the bid's.
        val text = file.extension in setOf("xml", "html", "json")
        exchange.respond(200, if (text) file.readText().replace("{{server}}", url).toByteArray() else file.readBytes())
    }

    private fun HttpExchange.respond(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }
}
