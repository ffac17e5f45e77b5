/*
 * Singleton callable with no arguments; invoking it does nothing.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

object NativeMediumVideoAction9 : Function0<Unit> {
    override fun invoke() {
    }
}
