/*
 * Builds a fixed sample bid request for a test placement, shaped like an OpenRTB request, and tags
 * the outgoing request with ad-hoc test headers. A caller with BidSampleRequests in scope calls
 * testPlacementIdRequestBody on a Ktor HttpRequestBuilder. That call first appends the trace and
 * test headers to the builder and then returns one of three JSON templates, chosen by the same
 * AdFormatType. The only state is compile-time constants, so every call with the same format
 * yields the same headers and the same text. No value is substituted into the templates here, so
 * the placeholder ids in them go out exactly as written unless the caller changes them.
 */
package com.moloco.sdk.adapter

import com.moloco.sdk.publisher.AdFormatType
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers

/**
 * Being private, this object can be reached only from code in this same file. Its two
 * public-facing functions are member extensions, so HttpRequestBuilder.testPlacementIdRequestBody
 * resolves only where BidSampleRequests is an implicit receiver, for example inside
 * with(BidSampleRequests) { ... }.
 */
private object BidSampleRequests {

    /**
     * Nothing in this object sets the builder's URL, so a caller that wants this endpoint has to
     * apply it to the request itself. Being const, the value is inlined wherever it is read.
     */
    const val testPlacementIdApiUrl: String = "https://bidfnt-us.adserver.example/aequus"

    /**
     * Banner template, also returned for MREC. It has one impression with a single 320x50 banner
     * format, instl 0, rwdd 0 and no video object. It is a raw triple-quoted string without
     * trimIndent, so its leading spaces are sent as they are; JSON ignores that whitespace. Any
     * dollar sign followed by a name inside the text would become Kotlin string interpolation and
     * would stop the value from being a const, so literal dollar signs need the ${'$'} form. The
     * top-level id and the supply-chain node's rid hold the same value.
     */
    private const val bannerBidRequest: String =
        """{
    "app": {
      "bundle": "com.example.paintapp",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER",
      "name": "Sample Paint",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 4,
              "minor": 4
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER",
        "name": "Sample Studio A"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.paintapp",
      "ver": "2.1.6"
    },
    "at": 1,
    "badv": [
      "advertiser01.example"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "att",
      "connectiontype": 6,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "country": "USA",
        "ext": {
          "isp": "AT&T Wireless",
          "org": "AT&T Wireless"
        },
        "ipservice": 3,
        "lat": 37.0902,
        "lon": -95.7129,
        "long": -95.7129,
        "region": "mo",
        "type": 2
      },
      "h": 2400,
      "hwv": "t2q",
      "ifa": "00000000-0000-0000-0000-000000000001",
      "ip": "203.0.113.1",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "samsung",
      "model": "SM-G996U",
      "os": "Android",
      "osv": "12.0.0",
      "ppi": 420,
      "pxratio": 2.625,
      "ua": "Mozilla/5.0 (Linux; Android 12; SM-G996U Build/SP1A.210812.016; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 1080
    },
    "id": "40a072be40167e9d881c6745e7b712920987a5b8",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "format": [
            {
              "h": 50,
              "w": 320
            }
          ],
          "h": 50,
          "id": "1",
          "pos": 1,
          "w": 320
        },
        "bidfloor": 0.0001,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.4.4",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 0,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 12,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 97,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 4308,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 4417,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 1205,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 0,
        "secure": 1,
        "tagid": "TAG_ID_PLACEHOLDER:"
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 0,
        "gdpr": 0,
        "us_privacy": "1---"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "40a072be40167e9d881c6745e7b712920987a5b8",
              "sid": "PUBLISHER_ID_PLACEHOLDER"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000002"
    }
  }"""

    /**
     * Interstitial template. Its impression carries both a 640x960 banner and a 320x480 video
     * object, with instl 1 and rwdd 0. Compared with the banner template, it has a higher bidfloor
     * of 0.01 against 0.0001, a much longer badv list, and a video maxduration of 60. It is the
     * only one of the three templates whose regs.ext sets ccpa to 1 and carries a different
     * us_privacy string. As in the other templates, the top-level id is repeated as the schain
     * node's rid.
     */
    private const val interstitialBidRequest: String =
        """{
    "app": {
      "bundle": "com.example.ballgame",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER",
      "name": "Sample Ball Game",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 4,
              "minor": 4
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER",
        "name": "Sample Studio B"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.ballgame",
      "ver": "1.8.1"
    },
    "at": 1,
    "badv": [
      "facebook.com",
      "advertiser03.example",
      "advertiser04.example",
      "advertiser05.example",
      "advertiser06.example",
      "advertiser07.example",
      "advertiser08.example",
      "advertiser09.example",
      "advertiser10.example",
      "advertiser11.example",
      "applvn.com",
      "advertiser12.example",
      "advertiser13.example",
      "advertiser14.example",
      "www.advertiser15.example",
      "www.advertiser16.example",
      "advertiser17.example",
      "advertiser18.example",
      "www.advertiser19.example",
      "www.advertiser20.example",
      "advertiser21.example",
      "advertiser22.example",
      "www.advertiser22.example",
      "www.advertiser23.example",
      "www.advertiser24.example",
      "advertiser25.example",
      "www.advertiser25.example",
      "www.advertiser26.example",
      "advertiser27.example",
      "advertiser28.example"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "home",
      "connectiontype": 2,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "city": "Exampletown",
        "country": "USA",
        "dma": "803",
        "ext": {
          "isp": "Indian-wells",
          "org": "Indian-wells"
        },
        "ipservice": 3,
        "lat": 37.0902,
        "lon": -95.7129,
        "long": -95.7129,
        "metro": "803",
        "region": "ca",
        "type": 2,
        "zip": "00000"
      },
      "h": 1520,
      "hwv": "ocean",
      "ifa": "00000000-0000-0000-0000-000000000003",
      "ip": "203.0.113.2",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "motorola",
      "model": "moto g(7) power",
      "os": "Android",
      "osv": "10.0.0",
      "ppi": 320,
      "pxratio": 2,
      "ua": "Mozilla/5.0 (Linux; Android 10; moto g(7) power Build/QPOS30.52-29-12; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 720
    },
    "id": "9c1c929c2dd7c09455cdab98072eef78f12f4fcf",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "format": [
            {
              "h": 960,
              "w": 640
            }
          ],
          "h": 960,
          "id": "1",
          "pos": 7,
          "w": 640
        },
        "bidfloor": 0.01,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.4.4",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 1,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 4,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 18,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 126,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 148,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 133,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 0,
        "secure": 1,
        "tagid": "TAG_ID_PLACEHOLDER:",
        "video": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "companiontype": [
            1,
            2,
            3
          ],
          "h": 480,
          "linearity": 1,
          "maxduration": 60,
          "mimes": [
            "video/mp4",
            "video/3gpp",
            "video/3gpp2",
            "video/x-m4v"
          ],
          "minduration": 5,
          "placement": 5,
          "playbackmethod": [
            1
          ],
          "pos": 7,
          "protocols": [
            2,
            3,
            4,
            5,
            6,
            7
          ],
          "skipafter": 5,
          "skipmin": 0,
          "startdelay": 0,
          "w": 320
        }
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 1,
        "gdpr": 0,
        "us_privacy": "1YN-"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "9c1c929c2dd7c09455cdab98072eef78f12f4fcf",
              "sid": "PUBLISHER_ID_PLACEHOLDER"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000004"
    }
  }"""

    /**
     * Rewarded template. It is shaped like the interstitial one, but rwdd is 1, and both the
     * banner and the video objects carry an ext type of rewarded. The video maxduration is 30
     * instead of 60, the protocols list is shorter, and the video battr list has one extra entry.
     * Some of its badv entries are full URLs rather than bare domains. The displaymanagerver and
     * sdk_version fields differ from the other two templates, so edits that touch versions have to
     * be made in each template separately.
     */
    private const val rewardedBidRequest: String =
        """{
    "app": {
      "bundle": "com.example.wordgame",
      "cat": [
        "IAB9-30"
      ],
      "content": {},
      "ext": {
        "orientation_lock": "portrait"
      },
      "id": "APP_ID_PLACEHOLDER",
      "name": "Sample Word Game",
      "publisher": {
        "ext": {
          "installed_sdk": {
            "id": "APPLOVIN_EXCHANGE",
            "sdk_version": {
              "major": 11,
              "micro": 3,
              "minor": 5
            }
          }
        },
        "id": "PUBLISHER_ID_PLACEHOLDER",
        "name": "Sample Studio C"
      },
      "storeurl": "https://play.google.com/store/apps/details?id=com.example.wordgame",
      "ver": "3.8.7"
    },
    "at": 1,
    "badv": [
      "advertiser29.example",
      "advertiser30.example",
      "advertiser31.example",
      "advertiser32.example",
      "advertiser33.example",
      "advertiser04.example",
      "advertiser10.example",
      "advertiser03.example",
      "advertiser06.example",
      "advertiser34.example",
      "advertiser35.example",
      "advertiser36.example",
      "advertiser37.example",
      "in.advertiser38.example",
      "advertiser39.example",
      "advertiser40.example",
      "advertiser41.example",
      "advertiser07.example",
      "advertiser42.example",
      "advertiser43.example",
      "advertiser44.example",
      "advertiser45.example",
      "advertiser46.example",
      "advertiser09.example",
      "advertiser47.example",
      "advertiser48.example",
      "advertiser49.example",
      "advertiser50.example",
      "https://advertiser51.example/?_locale=en",
      "https://advertiser52.example/"
    ],
    "bcat": [
      "IAB26-4",
      "IAB26-2",
      "IAB25-6",
      "IAB25-5",
      "IAB25-4",
      "IAB25-3",
      "IAB25-1",
      "IAB25-7",
      "IAB8-18",
      "IAB26-3",
      "IAB26-1",
      "IAB8-5",
      "IAB25-2",
      "IAB11-4"
    ],
    "device": {
      "carrier": "tmobile",
      "connectiontype": 2,
      "devicetype": 4,
      "dnt": 0,
      "ext": {},
      "geo": {
        "city": "Sampleville",
        "country": "USA",
        "dma": "641",
        "ext": {
          "isp": "T-Mobile USA",
          "org": "T-Mobile USA"
        },
        "ipservice": 3,
        "lat": 37.0902,
        "lon": -95.7129,
        "long": -95.7129,
        "metro": "641",
        "region": "tx",
        "type": 2,
        "zip": "00000"
      },
      "h": 1755,
      "hwv": "r9q",
      "ifa": "00000000-0000-0000-0000-000000000005",
      "ip": "203.0.113.3",
      "js": 1,
      "language": "en",
      "lmt": 0,
      "make": "samsung",
      "model": "SM-G990U",
      "os": "Android",
      "osv": "12.0.0",
      "ppi": 360,
      "pxratio": 2.25,
      "ua": "Mozilla/5.0 (Linux; Android 12; SM-G990U Build/SP1A.210812.016; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.105 Mobile Safari/537.36",
      "w": 810
    },
    "id": "f85b46182602d7772eaaf742b49ec6e9af29aa3d",
    "imp": [
      {
        "banner": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17
          ],
          "btype": [
            1,
            4
          ],
          "ext": {
            "bannertype": "rewarded"
          },
          "format": [
            {
              "h": 480,
              "w": 320
            }
          ],
          "h": 480,
          "id": "1",
          "pos": 7,
          "w": 320
        },
        "bidfloor": 0.01,
        "bidfloorcur": "USD",
        "displaymanager": "applovin",
        "displaymanagerver": "11.5.3",
        "exp": 14400,
        "ext": {},
        "id": "1",
        "instl": 1,
        "metric": [
          {
            "type": "session_depth_rewarded",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_full",
            "value": 2,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_banner",
            "value": 17,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_medium_rectangle",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth_native",
            "value": 0,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_depth",
            "value": 19,
            "vendor": "EXCHANGE"
          },
          {
            "type": "session_duration",
            "value": 0,
            "vendor": "EXCHANGE"
          }
        ],
        "rwdd": 1,
        "secure": 1,
        "tagid": "TAG_ID_PLACEHOLDER:",
        "video": {
          "api": [
            3,
            5,
            6,
            7
          ],
          "battr": [
            1,
            2,
            5,
            8,
            9,
            14,
            17,
            16
          ],
          "companiontype": [
            1,
            2,
            3
          ],
          "ext": {
            "videotype": "rewarded"
          },
          "h": 480,
          "linearity": 1,
          "maxduration": 30,
          "mimes": [
            "video/mp4",
            "video/3gpp",
            "video/3gpp2",
            "video/x-m4v"
          ],
          "minduration": 5,
          "placement": 5,
          "playbackmethod": [
            1
          ],
          "pos": 7,
          "protocols": [
            2,
            3,
            7
          ],
          "skipafter": 5,
          "skipmin": 0,
          "startdelay": 0,
          "w": 320
        }
      }
    ],
    "regs": {
      "ext": {
        "ccpa": 0,
        "gdpr": 0,
        "us_privacy": "1---"
      }
    },
    "source": {
      "ext": {
        "omidpn": "applovin",
        "omidpv": "1.3.30-Applovin",
        "schain": {
          "complete": 1,
          "nodes": [
            {
              "asi": "applovin.com",
              "hp": 1,
              "rid": "f85b46182602d7772eaaf742b49ec6e9af29aa3d",
              "sid": "PUBLISHER_ID_PLACEHOLDER"
            }
          ],
          "ver": "1.0"
        }
      }
    },
    "tmax": 1000,
    "user": {
      "ext": {
        "gdpr": 0
      },
      "id": "00000000-0000-0000-0000-000000000006"
    }
  }"""

    /**
     * Adds headers to the receiver as a side effect and returns the body text; it does not attach
     * the body to the builder, so the caller must set it as the request body. Because one adFormat
     * drives both steps, the creative-name header always matches the template family. For example,
     * REWARDED gets the creative name shared by interstitial and rewarded, together with
     * rewardedBidRequest, while MREC gets the banner creative name and the banner template.
     */
    fun HttpRequestBuilder.testPlacementIdRequestBody(adFormat: AdFormatType): String {
        // Headers are added before the body is chosen, but neither step depends on the other.
        // Ktor's append adds a value rather than replacing one, so calling this function twice on
        // the same builder leaves every test header with two values.
        addTestHeaders(adFormat)
        return getTestBidRequest(adFormat)
    }

    /**
     * Runs inside Ktor's headers { } block, which configures the builder's header set. Six headers
     * are the same for every format, and the when below adds exactly one creative-name header, so
     * each call appends seven values in total.
     */
    private fun HttpRequestBuilder.addTestHeaders(adFormat: AdFormatType) {
        headers {
            append("X-Moloco-Trace", "true")
            append("X-Moloco-AdHoc-Test", "true")
            // The campaign, ad group and creative group ids are fixed literals shared by all
            // formats; only the creative name further down depends on the format.
            append("X-Moloco-AdHoc-Test-Campaign", "rTTVEM15tCC0xqJD")
            append("X-Moloco-AdHoc-Test-SupressFiltering", "true")
            append("X-Moloco-AdHoc-Test-AdGroup", "oXdABKiEScl0AoRi")
            append("X-Moloco-AdHoc-Test-CreativeGroup", "OuTHLFILrFNagIUg")
            // Here the when is a statement inside the configuration lambda, not the value of an
            // expression. Its four branches cover the same formats that getTestBidRequest handles.
            when (adFormat) {
                // Banner and MREC share a single creative, which matches getTestBidRequest sending
                // the banner template for both of them.
                AdFormatType.BANNER, AdFormatType.MREC -> {
                    append("X-Moloco-AdHoc-Test-CreativeName", "NUeg93Q9Ydfvnyp7")
                }
                // Interstitial and rewarded share a single creative even though they get different
                // body templates.
                AdFormatType.INTERSTITIAL, AdFormatType.REWARDED -> {
                    append("X-Moloco-AdHoc-Test-CreativeName", "Yi8uvevHyU7LOzI7")
                }
            }
        }
    }

    /**
     * Picks a template purely by format, without copying or editing it. The when is the function's
     * return value and has no else branch, so it must cover every AdFormatType; a new format value
     * stops compilation here until it is mapped.
     */
    private fun getTestBidRequest(adFormat: AdFormatType): String {
        return when(adFormat) {
            // MREC has no template of its own, so an MREC request still advertises the 320x50
            // banner size taken from bannerBidRequest.
            AdFormatType.BANNER, AdFormatType.MREC -> bannerBidRequest
            AdFormatType.INTERSTITIAL -> interstitialBidRequest
            // Rewarded is the only format mapped to a template with rwdd set to 1.
            AdFormatType.REWARDED -> rewardedBidRequest
        }
    }

}
