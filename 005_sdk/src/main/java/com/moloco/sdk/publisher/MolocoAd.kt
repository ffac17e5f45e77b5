/*
 * Defines the ad description and the ad error that callbacks receive, both tagged with a network
 * name. createAdInfo fills that name from the SDK constant, so internal code passes only the ad
 * unit, revenue and reward flag. MolocoAdError pairs an ad unit with an ErrorType whose code and
 * description are fixed for each case.
 */
package com.moloco.sdk.publisher

import com.moloco.sdk.internal.Constants

/**
 * The ad a callback is about. isReward is true when a rewarded ad was watched long enough to earn
 * its reward.
 */
public class MolocoAd(
    public val networkName: String,
    public val adUnitId: String,
    public val revenue: Float? = null,
    public val isReward: Boolean = false,
) {
    /**
     * networkName is left out of the text form.
     */
    override fun toString(): String = "MolocoAd(adUnitId=$adUnitId, revenue=$revenue, isReward=$isReward)"
}

internal fun createAdInfo(adUnitId: String, revenue: Float? = null, isReward: Boolean = false): MolocoAd =
    MolocoAd(Constants.MOLOCO, adUnitId, revenue, isReward)

/**
 * An error of an ad of [adUnitId].
 */
public class MolocoAdError(
    public val networkName: String,
    public val adUnitId: String,
    public val errorType: ErrorType,
) {
    /**
     * Codes by range: 1xxx configuration, 2xxx load, 3xxx show, 4xxx initialization.
     */
    public enum class ErrorType(public val errorCode: Int, public val description: String) {
        /**
         * Codes are not contiguous: no case has 1001 or 3002. Code values cannot be derived from
         * the ordinal, so map codes through the enum.
         */
        UNKNOWN(1000, "Unknown error"),
        SDK_INVALID_CONFIGURATION(1002, "Invalid configuration: the ad unit or format is not set up for this app"),
        /**
         * The no-fill description is Constants.NO_FILL itself, so it changes whenever that
         * constant changes.
         */
        AD_LOAD_FAILED(2000, Constants.NO_FILL),
        AD_LOAD_FAILED_SDK_NOT_INIT(2001, "The SDK is not initialized"),
        AD_LOAD_BID_FAILED(2002, "Bid request failed"),
        AD_LOAD_TIMEOUT_ERROR(2003, "Ad load timed out"),
        AD_LOAD_LIMIT_REACHED(2004, "An ad is already loading"),
        AD_SHOW_ERROR(3000, "Ad renderer error occurred"),
        AD_SHOW_ERROR_NOT_LOADED(3001, "Ad is not loaded"),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3003, "Ad is already displaying"),
        SDK_INIT_ERROR(4000, "SDK initialization failed"),
    }

    // For example, AD_LOAD_TIMEOUT_ERROR on ad unit u1 prints "MolocoAdError(adUnitId=u1, 2003 Ad
    // load timed out)".
    override fun toString(): String = "MolocoAdError(adUnitId=$adUnitId, ${errorType.errorCode} ${errorType.description})"
}
