package com.moloco.sdk.internal.publisher

import androidx.annotation.VisibleForTesting
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.dispatcherProvider
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Processes bid responses from mediation platforms that wrap the Moloco bid response in an
 * outer bid response carrying it in ext.signaldata.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal class MediationBidResponseProcessor(
    private val base64GzippedBidProcessor: Base64GzippedBidProcessor = DefaultBase64GzippedBidProcessor()
) : Base64GzippedBidProcessor {

    /**
     * Runs on the default dispatcher. Returns null only when direct processing yields null and no
     * usable ext.signaldata is found in the raw response.
     */
    override suspend fun processBid(response: String): String? = withContext(dispatcherProvider().default) {
        // Process the response first; the raw response is used for signal data extraction if that yields nothing.
        val directlyProcessed = base64GzippedBidProcessor.processBid(response)

        // Attempt to extract ext.signaldata. If found, this is likely a mediation payload wrapping
        // a Moloco bid response. Otherwise, return the directly processed response.
        val signalData = extractSignalData(directlyProcessed ?: response) ?: return@withContext directlyProcessed
        MolocoLogger.warn(
            tag = TAG,
            msg = "Received an outer bid response from the mediation platform. " +
                "Continuing ad load using ext.signaldata; the mediation adapter should pass this render data directly.",
        )
        // Process the signal data if needed (base64 decode, ungzip)
        base64GzippedBidProcessor.processBid(signalData) ?: signalData
    }

    private fun extractSignalData(response: String): String? {
        return try {
            val root = JSONObject(response)
            // Only the first seatbid and its first bid are inspected. A missing level at any step
            // means no signal data, so the directly processed response is kept.
            val seatbidArray = root.optJSONArray("seatbid") ?: return null
            val firstSeatbid = seatbidArray.optJSONObject(0) ?: return null
            val bidArray = firstSeatbid.optJSONArray("bid") ?: return null
            val firstBid = bidArray.optJSONObject(0) ?: return null

            // Return null if the bid object contains the key "adm"
            if (firstBid.has("adm") == true) {
                return null
            }
            
            val extObj = firstBid.optJSONObject("ext") ?: return null
            // A non-string signaldata, such as a nested object or number, counts as absent.
            val signalData = extObj.opt("signaldata") as? String ?: return null

            if (signalData.isBlank()) {
                return null
            }
            
            signalData
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        const val TAG = "MediationBidProcessor"
    }
}
