/*
 * Single-method contract that reports whether an implementation is ready.
 */
package com.moloco.sdk.internal.ilrd;

public interface ReadinessCheck {
    boolean isReady();
}
