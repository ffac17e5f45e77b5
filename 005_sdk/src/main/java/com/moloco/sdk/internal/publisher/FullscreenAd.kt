package com.moloco.sdk.internal.publisher

@Suppress("ktlint:standard:property-naming")
private val AdIsNotLoaded = "Ad is not loaded"

@Suppress("ktlint:standard:property-naming")
private val AdIsAlreadyDisplaying = "Ad is already displaying"

const val AdRendererErrorOccurred = "Ad renderer error occurred"
