package com.moloco.sdk.internal.scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Each scope lives as long as the process and nothing here cancels it, so launched work outlives
 * its caller. A failed launch does not cancel its scope.
 */
internal object GlobalScopes {
    // Used to run work that benefits from a larger thread pool (e.g. web view init, disk operations)
    val globalIOScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Used to run work that is CPU intensive (e.g. sorting lists, parsing JSON)
    val globalDefaultScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
