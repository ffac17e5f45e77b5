/*
 * A stateless singleton whose calls do nothing, however many there are.
 */
package com.moloco.sdk.internal

/**
 * Does nothing; fills a click callback slot where no action should run.
 */
internal object NoopDecClickAction : () -> Unit {
    override fun invoke() {
    }
}
