/*
 * Public types for initialization: its outcome and description, and the mediator name that
 * InitApiImpl sends as a query parameter.
 */
package com.moloco.sdk.publisher

public enum class Initialization {
    SUCCESS,
    FAILURE,
}

/**
 * The result of [Moloco.initialize].
 */
public class MolocoInitStatus(
    public val initialization: Initialization,
    public val description: String,
)

/**
 * Who mediates the SDK's ads, e.g. "Custom_MAX".
 */
public class MediationInfo(public val mediator: String)
