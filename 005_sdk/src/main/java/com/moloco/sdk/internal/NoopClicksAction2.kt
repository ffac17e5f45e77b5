package com.moloco.sdk.internal

/**
 * Does nothing; fills a click callback slot where no action should run.
 */
internal object NoopClicksAction2 : () -> Unit {
    override fun invoke() {
    }
}
