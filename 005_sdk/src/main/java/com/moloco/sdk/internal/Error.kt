/*
 * Pairs a readable error description with a numeric failure code.
 */
package com.moloco.sdk.internal

class Error(val description: String, val failureCode: Int)
